/*
 * Copies the upload, download and total strings from each traffic snapshot into the UI state.
 */
package com.talririx.vpn

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.collectTraffic() {
    vpnController.traffic.collect { snap ->
        _uiState.update { it.copy(uploadTotal = snap.uploadTotal, downloadTotal = snap.downloadTotal, totalTraffic = snap.totalTraffic) }
    }
}
