/*
 * Click handler that switches mode to its fixed id and then persists the split-tunneling settings.
 */
package com.talririx.vpn.ui

import androidx.compose.runtime.MutableState
import com.talririx.vpn.data.SettingsState

internal class SplitTunnelingSaveAction(
    private val id: String,
    private val mode: MutableState<String>,
    private val onSave: (SettingsState) -> Unit,
    private val enabledPackages: MutableState<Set<String>>,
    private val settings: SettingsState,
) : () -> Unit {
    override fun invoke() {
        // Set before persisting, since the same mode state is passed to the save call.
        mode.value = id
        persistSplitTunneling(onSave, enabledPackages, settings, mode)
    }
}
