/*
 * Reads the device session and the client's status on the IO dispatcher, then caches the premium
 * flag and copies the status fields into the UI state. It then starts or clears the grace
 * countdown, and stops the VPN when a connected or connecting tunnel meets a state that is neither
 * active nor in grace.
 */
package com.talririx.vpn

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Обновление статуса: проверка сессии, загрузка статуса через репозиторий, обновление UI state, обработка подписки. */
internal class MainViewModelRefreshStatusClosure(
    private val viewModel: MainViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(viewModel) {
            // Without a session, or if the status call throws, the refresh returns early and the
            // UI state keeps its previous values.
            val session = withContext(Dispatchers.IO) { repository.getDeviceSessionOrNull() } ?: return
            val status = runCatching {
                withContext(Dispatchers.IO) { repository.status(session.clientId) }
            }.getOrNull() ?: return

            // Only the exact state "Connected" counts as premium, so "GracePeriod" clears
            // isPremium but still avoids the disconnect below.
            val isActivePremium = status.state == "Connected"
            repository.setCachedPremium(isActivePremium)

            if (isActivePremium) {
                _uiState.update { it.copy(subscriptionExpired = false) }
            }

            _uiState.update {
                it.copy(
                    expiresAt = status.expiresAt ?: "",
                    planName = status.planName ?: "",
                    isPremium = isActivePremium,
                    trafficUsedBytes = status.trafficUsedBytes,
                    trafficLimitBytes = status.trafficLimitBytes,
                    graceActive = status.graceActive,
                    graceRemainingMinutes = status.graceRemainingMinutes,
                    phoneRequired = status.phoneRequired
                )
            }

            if (status.graceActive) {
                // A countdown that is already running is left alone, so repeated refreshes do not
                // reset it; minutes become seconds, so 5 becomes 300.
                if (graceCountdownJob == null || graceCountdownJob?.isActive != true) {
                    startGraceCountdown(status.graceRemainingMinutes * 60)
                }
            } else {
                graceCountdownJob?.cancel()
                graceCountdownJob = null
                _uiState.update { it.copy(graceSecondsLeft = 0) }
            }

            // Проверка подписки во время работы VPN
            val wasActive = uiState.value.status == "Connected" || uiState.value.status == "Connecting"
            // The copy above leaves status untouched, so wasActive reflects the connection. For
            // example, a "Connected" tunnel with a fetched state other than "Connected" or
            // "GracePeriod" and no grace is stopped.
            val nowExpired = status.state != "Connected" && status.state != "GracePeriod" && !status.graceActive
            if (wasActive && nowExpired) {
                Log.i("MainViewModel", "Subscription expired, disconnecting")
                vpnController.stop()
                _uiState.update { it.copy(subscriptionExpired = true) }
            }
        }
    }
}
