package com.talririx.vpn.ui

class NoIdModalClientIdInput(private val clientIdState: androidx.compose.runtime.MutableState<String>) : Function1<String, Unit> {
    /**
     * Example: "12a-3456789" becomes "1234567"; non-digits are dropped before the cut.
     */
    override fun invoke(it: String) {
        // Client id: digits only, at most 7 of them
        clientIdState.value = it.filter { c -> c.isDigit() }.take(7)
    }
}
