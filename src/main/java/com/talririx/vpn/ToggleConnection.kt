/*
 * Toggles the VPN: when connected or connecting it disconnects, otherwise it calls connect(). Both
 * disconnect branches clear connectFlowActive and cancel accessUntilJob. The countdown job and the
 * stored trial state are cleared only when the repository reports the trial window closed.
 */
package com.talririx.vpn

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.toggleConnectionBody() {
    val status = uiState.value.status
    if (status == "Connected" || status == "Connecting") {
        // 하루 사용권이 유효하면 상태를 유지한 채 VPN 만 멈추고, 아니면 trial 상태를 정리한 뒤 stop.
        val windowOpen = withContext(Dispatchers.IO) { repository.isTrialCurrentlyValid() }
        Log.i("MainViewModel", "trial_disconnect_clicked: status=${status} trialWindowOpen=${windowOpen}")
        connectFlowActive = false
        accessUntilJob?.cancel()
        if (windowOpen) {
            Log.i("MainViewModel", "trial_disconnect: window open — keeping state for reconnect")
            vpnController.stop()
        } else {
            trialCountdownJob?.cancel()
            trialCountdownJob = null
            _uiState.update { it.copy(trialSecondsLeft = 0) }
            val trialSessionId = withContext(Dispatchers.IO) { repository.getTrialSessionId() }
            if (trialSessionId > 0) {
                // Launched in viewModelScope instead of awaited, so stopping the session does not
                // hold up clearing state and stopping the VPN.
                viewModelScope.launch(Dispatchers.IO) {
                    repository.stopTrialSession(trialSessionId)
                }
            }
            withContext(Dispatchers.IO) { repository.clearTrialState() }
            vpnController.stop()
        }
    } else {
        connect()
    }
}
