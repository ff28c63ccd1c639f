/*
 * Runs a once-per-second tick that recomputes whole seconds until accessUntilMs and publishes them
 * as remainingActiveTimeSec. At zero it stops the VPN if it is connected or connecting, then runs
 * the finish step and opens the disconnect-limit notice with an empty message.
 */
package com.talririx.vpn

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** 하루 사용권 남은 시간 틱 — 만료 시 자연 만료를 처리. */
internal suspend fun MainViewModel.trialCountdownLoop(accessUntilMs: Long) {
    delay(1000L)
    while (true) {
        // Example: 2500 ms left gives 2 after integer division, and a deadline already passed
        // gives a negative value clamped to 0.
        val secRemain = ((accessUntilMs - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L).toInt()
        Log.d("MainViewModel", "trial_countdown_tick remaining_sec=${secRemain}")
        _uiState.update { it.copy(remainingActiveTimeSec = secRemain) }
        if (secRemain <= 0) {
            Log.i("MainViewModel", "trial_countdown_expired")
            _uiState.update { it.copy(remainingActiveTimeSec = 0) }
            val statusNow = uiState.value.status
            if (statusNow == "Connected" || statusNow == "Connecting") {
                val sid = withContext(Dispatchers.IO) { startTrialCountdownSessionId() }
                // The record step runs only when the id is positive.
                if (sid > 0) withContext(Dispatchers.IO) { startTrialCountdownRecord(sid) }
                vpnController.stop()
            }
            break
        }
        delay(1000L)
    }
    // 자연 만료 처리
    withContext(Dispatchers.IO) { startTrialCountdownFinish() }
    Log.i("MainViewModel", "trial_stop_result: expired_natural")
    _uiState.update {
        it.copy(
            disconnectLimitNoticeOpen = true,
            disconnectLimitMessage = "",
        )
    }
}
