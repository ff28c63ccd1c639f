/*
 * Turns each VPN controller status string into UI state, comparing it with the previous status to
 * tell transitions apart. A disconnect, error or failure cancels the grace countdown, and also the
 * trial countdown when the trial is no longer valid. A Connected status sets the CONNECTED stage,
 * refreshes status and starts the trial countdown when one is needed.
 */
package com.talririx.vpn

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

private suspend fun MainViewModel.collectVpnStatus() {
    // Starts empty, so the first status emitted never matches any transition check.
    var prevVpnStatus = ""
    vpnController.status.collect { vpnStatus ->
        when {
            vpnStatus == "Disconnected" ||
            vpnStatus.startsWith("Error") || vpnStatus == "Failed" -> {
                graceCountdownJob?.cancel()
                graceCountdownJob = null
                if (!repository.isTrialCurrentlyValid()) {
                    trialCountdownJob?.cancel()
                    trialCountdownJob = null
                    _uiState.update { it.copy(trialSecondsLeft = 0) }
                }
                // Disconnected right after Connecting while connectFlowActive updates only the
                // status text, keeping the traffic totals, stage and flow flag.
                if (vpnStatus == "Disconnected" && prevVpnStatus == "Connecting" && connectFlowActive) {
                    _uiState.update { it.copy(status = vpnStatus) }
                } else {
                    connectFlowActive = false
                    _uiState.update { it.copy(status = vpnStatus, uploadTotal = "0 B", downloadTotal = "0 B", totalTraffic = "0 B", connectionStage = ConnectionStage.IDLE) }
                    // Reconnects only when Failed follows Connected and the last failure was not
                    // flagged as 403.
                    if (vpnStatus == "Failed" && prevVpnStatus == "Connected" && !lastFailWas403) {
                        viewModelScope.launch { reconnectAfterFailure() }
                    }
                }
            }
            vpnStatus == "Connected" -> {
                connectFlowActive = false
                _uiState.update { it.copy(status = vpnStatus, connectionStage = ConnectionStage.CONNECTED) }
                refreshStatus()
                if ((trialCountdownJob == null || !trialCountdownJob!!.isActive) && repository.isTrialCurrentlyValid())
                    startTrialCountdown(repository.getTrialAccessUntilMs())
            }
            // Entered only when Connecting follows Disconnected while the connect flow is still
            // active.
            vpnStatus == "Connecting" && prevVpnStatus == "Disconnected" && connectFlowActive -> {
                _uiState.update { it.copy(status = vpnStatus, connectionStage = ConnectionStage.SWITCHING_SERVER) }
            }
            else -> {
                _uiState.update { it.copy(status = vpnStatus) }
            }
        }
        prevVpnStatus = vpnStatus
    }
}
