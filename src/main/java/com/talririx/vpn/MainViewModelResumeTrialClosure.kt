/*
 * Resumes a trial session on the IO dispatcher and, given a successful result with a config, marks
 * the connect flow active, shows Connecting in the UI state, then starts the VPN controller with
 * that config.
 */
package com.talririx.vpn

import com.talririx.vpn.data.TrialResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class MainViewModelResumeTrialClosure(
    private val viewModel: MainViewModel,
    private val sessionId: Int,
) : suspend (CoroutineScope) -> Unit {
    // Resumes the stored trial session and, if it yields a config, starts the tunnel.
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from the resume call becomes null here, falls through to the else branch,
        // and leaves UI state untouched.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                viewModel.repository.resumeTrialSession(sessionId)
            }
        }.getOrNull()
        when (result) {
            is TrialResult.Success -> {
                // A Success without a config ends the call silently, with no state change.
                val config = result.config ?: return
                viewModel.connectFlowActive = true
                // The update copies the current state and changes only status, server and
                // connection stage; every other field carries over.
                viewModel._uiState.update { state ->
                    state.copy(
                        status = "Connecting",
                        server = config.server,
                        connectionStage = ConnectionStage.STARTING_TUNNEL,
                    )
                }
                viewModel.vpnController.start(config)
            }

            else -> Unit
        }
    }
}
