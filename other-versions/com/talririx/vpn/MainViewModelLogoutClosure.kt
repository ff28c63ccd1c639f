/*
 * Logs the user out: it stops a live VPN connection, cancels and clears four background jobs,
 * wipes the local session and two flags, then swaps in a fresh state that asks for login.
 */
package com.talririx.vpn

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class MainViewModelLogoutClosure(private val viewModel: MainViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val status = viewModel.uiState.value.status
        // Other statuses have no running tunnel, so stop is skipped for them.
        if (status == "Connected" || status == "Connecting") {
            viewModel.connectFlowActive = false
            viewModel.vpnController.stop()
        }
        // Each job is cancelled and then set to null, so later code finds no handle to an old job.
        viewModel.graceCountdownJob?.cancel()
        viewModel.graceCountdownJob = null
        viewModel.accessUntilJob?.cancel()
        viewModel.accessUntilJob = null
        viewModel.trialCountdownJob?.cancel()
        viewModel.trialCountdownJob = null
        viewModel.fastStatusPollJob?.cancel()
        viewModel.fastStatusPollJob = null
        // The session is cleared on the IO dispatcher before the UI switches to the login modal.
        withContext(Dispatchers.IO) { viewModel.repository.clearLocalSession() }
        viewModel.lastFailWas403 = false
        viewModel.plansLoaded = false
        // Reset to a fresh state but keep the user's settings.
        val settings = viewModel.uiState.value.settings
        // The old state is dropped, not copied, so every field apart from settings and the three
        // flags set here returns to its default.
        viewModel._uiState.update {
            MainUiState(
                needsAuth = true,
                showOtpModal = true,
                menuOpen = false,
                settings = settings,
            )
        }
        Log.i("MainViewModel", "logout_complete")
    }
}
