/*
 * Turns a row's checked change into an enabled-set update followed by a save; splitTunnelingToggle
 * exposes this private class to other files.
 */
package com.talririx.vpn.ui

import androidx.compose.runtime.MutableState
import com.talririx.vpn.data.SettingsState

private class SplitTunnelingToggle(
    private val enabledPackages: MutableState<Set<String>>,
    private val app: AppEntry,
    private val onSave: (SettingsState) -> Unit,
    private val settings: SettingsState,
    private val mode: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Builds a copy and assigns it, so the MutableState receives a new set; adding a package
        // already present or removing a missing one yields an equal set.
        enabledPackages.value = enabledPackages.value.toMutableSet().also { s ->
            if (v) s.add(app.packageName) else s.remove(app.packageName)
        }
        persistSplitTunneling(onSave, enabledPackages, settings, mode)
    }
}

/** Exposes the private row toggle to the list builders. */
internal fun splitTunnelingToggle(
    enabledPackages: MutableState<Set<String>>,
    app: AppEntry,
    onSave: (SettingsState) -> Unit,
    settings: SettingsState,
    mode: MutableState<String>,
): (Boolean) -> Unit = SplitTunnelingToggle(enabledPackages, app, onSave, settings, mode)
