/*
 * Routes each session value to a paid or a trial path and writes the outcome into the view model's
 * UI state. A non-blank client id means paid: leftover trial state and the countdown are cleared
 * and the connection fields follow the OS VPN state. Otherwise the trial is restored from
 * persistence or, failing that, from a backend expiry, and the expired modal appears only when
 * both fail with no OS tunnel up. Store reads run on the IO dispatcher.
 */
package com.talririx.vpn

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.talririx.vpn.data.DeviceSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionCollector(private val model: MainViewModel) : FlowCollector<DeviceSession?> {
    override suspend fun emit(session: DeviceSession?) {
        // A null or blank client id falls through to the trial branch.
        if (session != null && session.clientId.isNotBlank()) {
            val staleSid = withContext(Dispatchers.IO) { model.staleTrialId() }
            // A positive stale trial id triggers clearing; zero or less skips it.
            if (staleSid > 0) {
                Log.i("MainViewModel", "paid_login_success_clear_trial_state: stale sid=$staleSid on init")
                withContext(Dispatchers.IO) { model.clearStaleTrialState() }
                model.trialCountdownJob?.cancel()
                model.trialCountdownJob = null
            }
            val osVpnActive = model.vpnController.isOsVpnActive()
            Log.i("MainViewModel", "vpn_service_state_on_resume: paid user osVpnActive=$osVpnActive")
            // When the OS reports an active VPN, status and stage are forced to connected;
            // otherwise the controller's status is kept and the stage resets to idle.
            model._uiState.update { s ->
                s.copy(
                    clientId = session.clientId,
                    showTrialExpiredModal = false,
                    status = if (osVpnActive) "Connected" else model.vpnController.status.value,
                    trialCountdownText = "",
                    trialSecondsLeft = 0,
                    connectionStage = if (osVpnActive) ConnectionStage.CONNECTED else ConnectionStage.IDLE,
                )
            }
            model.refreshStatus()
        } else {
            val osVpnActive = model.vpnController.isOsVpnActive()
            val trialValid = withContext(Dispatchers.IO) { model.trialValid() }
            Log.i("MainViewModel", "vpn_service_state_on_resume: osVpnActive=$osVpnActive statusValue=${model.vpnController.status.value} trialValid=$trialValid")
            // With no OS tunnel, the trial decides whether the modal is shown.
            if (!osVpnActive) {
                if (trialValid) {
                    val resolvedSid: Int
                    val accessMs = withContext(Dispatchers.IO) { model.accessUntilMsWhenInactive() }
                    resolvedSid = withContext(Dispatchers.IO) { model.sessionId() }
                    Log.i("MainViewModel", "trial_status_result: restored from persistence sid=$resolvedSid")
                    model.startTrialCountdown(accessMs)
                    model._uiState.update { s ->
                        s.copy(showTrialExpiredModal = false)
                    }
                    // Reporting runs in its own coroutine, so collection doesn't wait for it.
                    if (resolvedSid > 0) {
                        model.viewModelScope.launch { model.reportStaleSession(resolvedSid) }
                    }
                } else {
                    val accessMs = withContext(Dispatchers.IO) { model.backendAccessUntilMs() }
                    // Backend expiry counts only if still in the future; e.g. an expiry of 0 or
                    // one second ago shows the modal.
                    if (accessMs > System.currentTimeMillis()) {
                        Log.i("MainViewModel", "trial_status_result: restored from backend fallback")
                        withContext(Dispatchers.IO) { model.restoreFromBackendFallback(accessMs) }
                        model.startTrialCountdown(accessMs)
                        model._uiState.update { s ->
                            s.copy(showTrialExpiredModal = false)
                        }
                    } else {
                        Log.i("MainViewModel", "trial_status_result: no_trial show_modal")
                        model._uiState.update { s ->
                            s.copy(showTrialExpiredModal = true)
                        }
                    }
                }
            } else {
                // An active OS tunnel always hides the modal and marks connected, even without a
                // valid trial.
                model._uiState.update { s ->
                    s.copy(
                        showTrialExpiredModal = false,
                        status = "Connected",
                        connectionStage = ConnectionStage.CONNECTED,
                    )
                }
                if (trialValid) {
                    val accessMs = withContext(Dispatchers.IO) { model.accessUntilMsWhenActive() }
                    Log.i("MainViewModel", "trial_status_result: vpn_active restored countdown")
                    model.startTrialCountdown(accessMs)
                } else {
                    // Connected but with no valid trial, no countdown is started.
                    Log.i("MainViewModel", "trial_status_result: vpn_active no_expiry_in_prefs")
                }
            }
        }
    }
}
