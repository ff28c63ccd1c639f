/*
 * Composes one split-tunneling list row by index: the app's AppToggleRow is checked when its
 * package is in the shared enabled set, and a Hairline follows it.
 */
package com.talririx.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talririx.vpn.data.SettingsState

private class SplitTunnelingItemContent(
    private val items: List<AppEntry>,
    private val enabledPackages: MutableState<Set<String>>,
    private val onSave: (SettingsState) -> Unit,
    private val settings: SettingsState,
    private val mode: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass this list's own indices.
        val app = items[index]
        AppToggleRow(entry = app, checked = app.packageName in enabledPackages.value, onCheckedChange = splitTunnelingToggle(enabledPackages, app, onSave, settings, mode), tag = "Рек.")
        Hairline()
    }
}
