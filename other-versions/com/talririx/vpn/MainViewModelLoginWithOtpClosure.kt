/*
 * Runs an OTP login for the view model. It marks OTP loading and performs the login call on the IO
 * dispatcher. On success it stops any trial session and live VPN connection, then rewrites the UI
 * state from the login's device-binding data. On failure it shows an error message, and in both
 * cases loading is cleared at the end.
 */
package com.talririx.vpn

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MainViewModelLoginWithOtpClosure(
    private val viewModel: MainViewModel,
    private val clientId: String,
    private val otp: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The old error is cleared up front so a message from an earlier attempt is not shown
        // while this request runs.
        viewModel._uiState.update { it.copy(error = "", otpLoading = true) }
        // runCatching turns an exception from the login call into a Result, so the code after both
        // branches still runs and resets loading.
        val result = runCatching {
            withContext(Dispatchers.IO, MainViewModelLoginWithOtpCallClosure(viewModel, clientId, otp))
        }
        result.onSuccess { login ->
            // A paid login replaces any running trial session.
            Log.i("MainViewModel", "paid_login_success_clear_trial_state")
            val sid = withContext(Dispatchers.IO) { viewModel.repository.getTrialSessionId() }
            // A trial session id of zero or below counts as no session; the stop call is launched
            // separately in viewModelScope, so the login path does not wait for it.
            if (sid > 0) {
                viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.repository.stopTrialSession(sid) }
                Log.i("MainViewModel", "trial_state_cleared_due_to_paid_login sid=$sid")
            }
            // Only a Connected or Connecting status stops the tunnel, and connectFlowActive is
            // cleared before the stop call.
            if (viewModel.uiState.value.status == "Connected" || viewModel.uiState.value.status == "Connecting") {
                viewModel.connectFlowActive = false
                viewModel.vpnController.stop()
            }
            viewModel.trialCountdownJob?.cancel()
            viewModel.trialCountdownJob = null
            withContext(Dispatchers.IO) { viewModel.repository.clearTrialState() }
            viewModel._uiState.update {
                it.copy(
                    clientId = login.clientId,
                    showOtpModal = false,
                    status = "Disconnected",
                    screen = "main",
                    error = "",
                    otpInfo = "",
                    otpAttempts = 0,
                    connectionStage = ConnectionStage.IDLE,
                    deviceBound = login.deviceBound,
                    newBinding = login.newBinding,
                    deviceSlot = login.deviceSlot ?: 0,
                    isPrimaryDevice = login.isPrimaryDevice(),
                )
            }
            // Runs only on success, after the UI state holds the new client and device fields.
            viewModel.refreshStatus()
        }
        result.onFailure { error ->
            viewModel._uiState.update {
                // A null or blank exception message falls back to a fixed connection-error text.
                it.copy(
                    error = error.message?.takeIf { msg -> msg.isNotBlank() } ?: "Ошибка соединения",
                )
            }
        }
        // Runs after both branches, so otpLoading goes back to false whether the login succeeded
        // or failed.
        viewModel._uiState.update { it.copy(otpLoading = false) }
    }
}
