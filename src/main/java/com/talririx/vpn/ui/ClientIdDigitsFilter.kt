package com.talririx.vpn.ui

/** onValueChange for the client ID field: keeps digits only, at most 7. */
internal class ClientIdDigitsFilter(
    private val clientId: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Filters before truncating, so "a1-23" becomes "123" and nine digits keep the first
        // seven.
        clientId.value = value.filter(Char::isDigit).take(7)
    }
}
