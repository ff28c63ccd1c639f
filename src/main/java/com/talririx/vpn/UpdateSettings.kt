/*
 * Saves the given settings through the repository on the IO dispatcher, suspending until done.
 */
package com.talririx.vpn

import com.talririx.vpn.data.SettingsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.updateSettingsBody(settings: SettingsState) {
    withContext(Dispatchers.IO) { repository.saveSettings(settings) }
}
