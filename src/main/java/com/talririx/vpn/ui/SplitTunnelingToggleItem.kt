/*
 * Same checked-change handler as SplitTunnelingToggle: copies the enabled set, adds or removes
 * this app's package, then persists.
 */
package com.talririx.vpn.ui

import androidx.compose.runtime.MutableState
import com.talririx.vpn.data.SettingsState

private class SplitTunnelingToggleItem(
    private val enabledPackages: MutableState<Set<String>>,
    private val app: AppEntry,
    private val onSave: (SettingsState) -> Unit,
    private val settings: SettingsState,
    private val mode: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        enabledPackages.value = enabledPackages.value.toMutableSet().also { s ->
            if (v) s.add(app.packageName) else s.remove(app.packageName)
        }
        // Persisting after the assignment passes the updated enabled-package state to the save.
        persistSplitTunneling(onSave, enabledPackages, settings, mode)
    }
}
