/*
 * Opens the device manager by calling loadDevices first and only then switching the screen to
 * "devices".
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class MainViewModelOpenDeviceManagerClosure(private val viewModel: MainViewModel) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadDevices()
        viewModel._uiState.update { it.copy(screen = "devices") }
    }
}
