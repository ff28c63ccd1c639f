/*
 * Builds the runtime VPN config from the session and the settings held in UI state.
 */
package com.talririx.vpn

import com.talririx.vpn.data.DeviceSession
import com.talririx.vpn.data.VpnRuntimeConfig

internal suspend fun MainViewModel.connectConfig(session: DeviceSession): VpnRuntimeConfig {
    return repository.connect(session, uiState.value.settings)
}
