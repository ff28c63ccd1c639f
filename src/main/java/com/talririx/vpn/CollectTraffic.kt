package com.talririx.vpn

import kotlinx.coroutines.flow.update

/**
 * Each snapshot replaces the displayed totals. Snapshots are not summed.
 */
private suspend fun MainViewModel.collectTraffic() {
    vpnController.traffic.collect { snap ->
        _uiState.update { it.copy(upload = snap.uploadTotal, download = snap.downloadTotal, total = snap.totalTraffic) }
    }
}
