/*
 * Refreshes the current client's devices and device limit in MainViewModel's UI state, taking the
 * client id from state and the current device id from the stored session.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class MainViewModelLoadDevicesClosure(
    private val viewModel: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val clientId = viewModel.uiState.value.clientId
        // A missing session gives an empty device id instead of stopping the load.
        val currentDeviceId = withContext(Dispatchers.IO) { viewModel.repository.getDeviceSessionOrNull() }?.deviceId.orEmpty()
        // The session lookup still runs when the client id is blank, but nothing is loaded then.
        if (clientId.isBlank()) return

        // Failures are ignored, so the previous limit and device list stay in state.
        runCatching {
            withContext(Dispatchers.IO) { viewModel.repository.getDevices(clientId, currentDeviceId) }
        }.onSuccess { result ->
            viewModel._uiState.update {
                it.copy(
                    deviceLimitMax = result.limit,
                    devices = result.devices
                )
            }
        }
    }
}
