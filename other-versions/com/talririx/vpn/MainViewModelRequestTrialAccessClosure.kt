/*
 * Runs a trial-access request for MainViewModel and turns the answer into UI state, tunnel
 * start-up and a countdown. It raises trialLoading, runs the request and every storage read or
 * write on Dispatchers.IO through helper closures, then branches on the TrialResult subtype. A
 * fresh Success saves the result, starts the tunnel and starts the countdown. AlreadyUsed keeps
 * the tunnel, resumes it or refuses access, depending on whether the stored trial is still valid
 * and whether the tunnel is up. Disabled, Unavailable and a thrown request error only set
 * trialError, and trialLoading is lowered whenever invoke finishes without throwing.
 */
package com.talririx.vpn

import android.util.Log
import com.talririx.vpn.data.TrialResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Reads and writes the view model's private state flow, connect flag, controller and countdown job
 * directly.
 */
internal class MainViewModelRequestTrialAccessClosure(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Log.i("MainViewModel", "trial request started")
        // Clears any earlier message so a stale error is not shown while the request is loading.
        model._uiState.update { it.copy(trialLoading = true, trialError = "") }
        // Only the request call is wrapped, so an exception thrown later inside onSuccess escapes
        // invoke and skips the final loading reset.
        val result = runCatching {
            withContext(Dispatchers.IO, MainViewModelRequestTrialAccessCallClosure(model))
        }
        result.onSuccess { trialResult ->
            when (trialResult) {

                is TrialResult.Success -> {
                    val config = trialResult.config
                    // A Success without a config cannot start a tunnel, so it gets the same
                    // message as an unavailable trial and trialExpired is left unchanged.
                    if (config == null) {
                        Log.i("MainViewModel", "trial success but config_pending")
                        model._uiState.update {
                            it.copy(trialError = "Пробный доступ временно недоступен")
                        }
                        // Leaves only the onSuccess lambda, so trialLoading is still lowered at
                        // the end of invoke.
                        return@onSuccess
                    }
                    Log.i(
                        "MainViewModel",
                        "trial_start_success: session=${trialResult.sessionId} " +
                            "trial_start_access_until_ms=${trialResult.accessUntilMs}"
                    )
                    // withContext suspends until the save returns, so the result is stored before
                    // any state change or tunnel start.
                    withContext(
                        Dispatchers.IO,
                        MainViewModelRequestTrialAccessSaveClosure(model, trialResult)
                    )
                    model._uiState.update { it.copy(trialExpired = false, trialError = "") }
                    // Set before the state shows Connecting and before the controller starts the
                    // tunnel.
                    model.connectFlowActive = true
                    model._uiState.update {
                        it.copy(
                            status = "Connecting",
                            serverName = config.server,
                            connectionStage = ConnectionStage.STARTING_TUNNEL
                        )
                    }
                    model.vpnController.start(config)
                    // Counts down to the server's access-until time in milliseconds.
                    model.startTrialCountdown(trialResult.accessUntilMs)
                }

                is TrialResult.AlreadyUsed -> {
                    // Both Connected and Connecting count as an active tunnel, read from the state
                    // before the suspending lookups below.
                    val isActive = model.uiState.value.status == "Connected" ||
                        model.uiState.value.status == "Connecting"
                    val alreadyValid = withContext(
                        Dispatchers.IO,
                        MainViewModelRequestTrialAccessTrialValidClosure(model)
                    )
                    Log.i(
                        "MainViewModel",
                        "trial_status_result: already_used vpnActive=$isActive trialValid=$alreadyValid"
                    )
                    // The order of the branches decides each case. For example, valid=true and
                    // active=false reaches the resume branch, and valid=false and active=true
                    // keeps the running tunnel.
                    when {
                        alreadyValid && isActive -> {
                            val accessUntilMs = withContext(
                                Dispatchers.IO,
                                MainViewModelRequestTrialAccessAccessUntilMsClosure(model)
                            )
                            // Only starts the countdown from the stored time and state flags; the
                            // tunnel is not restarted.
                            model.startTrialCountdown(accessUntilMs)
                            model._uiState.update {
                                it.copy(
                                    trialExpired = false,
                                    trialError = "",
                                    status = "Connected",
                                    connectionStage = ConnectionStage.CONNECTED
                                )
                            }
                        }
                        alreadyValid -> {
                            val sessionId = withContext(
                                Dispatchers.IO,
                                MainViewModelRequestTrialAccessSessionIdClosure(model)
                            )
                            // Errors are cleared before the resume is attempted, so they stay
                            // cleared even if the resume fails.
                            model._uiState.update {
                                it.copy(
                                    trialExpired = false,
                                    trialError = ""
                                )
                            }
                            // Non-positive session ids are sent as 0.
                            val resumeSessionId = if (sessionId > 0) sessionId else 0
                            // A failed resume leaves the state as it is.
                            val resumed = runCatching {
                                withContext(
                                    Dispatchers.IO,
                                    MainViewModelRequestTrialAccessResumeClosure(model, resumeSessionId)
                                )
                            }.getOrNull()
                            // A config is also required, because the tunnel cannot start without
                            // one; a failed or non-Success resume ends this branch silently.
                            if (resumed is TrialResult.Success && resumed.config != null) {
                                Log.i(
                                    "MainViewModel",
                                    "trial_status_result: already_used reconnecting via resume " +
                                        "sid=$resumeSessionId trial_resume_access_until_ms=${resumed.accessUntilMs}"
                                )
                                // Only a positive session id from the resume answer is stored.
                                if (resumed.sessionId > 0) {
                                    withContext(
                                        Dispatchers.IO,
                                        MainViewModelRequestTrialAccessSaveSessionIdClosure(model, resumed)
                                    )
                                }
                                model.connectFlowActive = true
                                model._uiState.update {
                                    it.copy(
                                        status = "Connecting",
                                        serverName = resumed.config.server,
                                        connectionStage = ConnectionStage.STARTING_TUNNEL
                                    )
                                }
                                model.vpnController.start(resumed.config)
                                // Avoids a second countdown while one is running; a null job
                                // counts as not running.
                                if (model.trialCountdownJob?.isActive != true) {
                                    model.startTrialCountdown(resumed.accessUntilMs)
                                }
                            }
                        }
                        // The stored trial is not valid here, but the tunnel is up, so the state
                        // is forced to Connected.
                        isActive -> {
                            // The trial is no longer valid, but the tunnel is already up: keep it on.
                            model._uiState.update {
                                it.copy(
                                    trialExpired = false,
                                    trialError = "",
                                    status = "Connected",
                                    connectionStage = ConnectionStage.CONNECTED
                                )
                            }
                        }
                        else -> {
                            // Reached when the trial is not valid and no tunnel is active; only a
                            // message is set, and trialExpired is not touched.
                            model._uiState.update {
                                it.copy(
                                    trialError = "Пробный доступ уже использован на этом устройстве"
                                )
                            }
                        }
                    }
                }

                is TrialResult.Disabled -> {
                    // Disabled and Unavailable show the same message as a Success without a
                    // config; only Unavailable logs the server's detail, as a warning.
                    Log.i("MainViewModel", "trial disabled on server")
                    model._uiState.update {
                        it.copy(
                            trialError = "Пробный доступ временно недоступен"
                        )
                    }
                }

                is TrialResult.Unavailable -> {
                    Log.w("MainViewModel", "trial unavailable: ${trialResult.detail}")
                    model._uiState.update {
                        it.copy(
                            trialError = "Пробный доступ временно недоступен"
                        )
                    }
                }
            }
        }
        // Runs only when the request itself threw, and shows a generic connection error whatever
        // the cause was.
        result.onFailure { error ->
            Log.w("MainViewModel", "trial request failed: ${error.message}")
            model._uiState.update {
                it.copy(
                    trialError = "Ошибка соединения. Попробуйте снова"
                )
            }
        }
        // Reached after every success branch and after a failure alike, so the loading indicator
        // ends unless an exception escaped earlier.
        model._uiState.update {
            it.copy(
                trialLoading = false
            )
        }
    }
}
