/*
 * Renames one device of the current client to the given label on the IO dispatcher, then reloads
 * the device list.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Переименование устройства через репозиторий и обновление списка. */
internal class MainViewModelRenameDeviceClosure(
    private val viewModel: MainViewModel,
    private val targetDeviceId: String,
    private val label: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(viewModel) {
            val clientId = uiState.value.clientId
            // A blank clientId skips both the call and the reload; a thrown rename error is
            // swallowed and loadDevices still runs.
            if (clientId.isBlank()) return
            runCatching {
                withContext(Dispatchers.IO) { repository.renameDevice(clientId, targetDeviceId, label) }
            }
            loadDevices()
        }
    }
}
