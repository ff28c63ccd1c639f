/*
 * Text-field callback that copies each new query string into the shared search state.
 */
package com.talririx.vpn.ui

import androidx.compose.runtime.MutableState

internal class SplitTunnelingSearchChange(
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
