/*
 * Removes one device from the current client on the IO dispatcher, then reloads the device list.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Удаление устройства через репозиторий и обновление списка. */
internal class MainViewModelRemoveDeviceClosure(
    private val viewModel: MainViewModel,
    private val targetDeviceId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(viewModel) {
            val clientId = uiState.value.clientId
            // A blank clientId skips both the call and the reload; a thrown removal error is
            // swallowed and the list is reloaded anyway.
            if (clientId.isBlank()) return
            runCatching {
                withContext(Dispatchers.IO) { repository.removeDevice(clientId, targetDeviceId) }
            }
            loadDevices()
        }
    }
}
