/*
 * Applies each emitted device session to the view model's UI state and then triggers a status
 * refresh.
 */
package com.talririx.vpn

import com.talririx.vpn.data.DeviceSession
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class RetryDeviceRegistrationCollector(private val viewModel: MainViewModel) : FlowCollector<DeviceSession?> {
    override suspend fun emit(session: DeviceSession?) {
        // Null sessions and sessions with a blank clientId are ignored, which leaves
        // registrationFailed as it was.
        if (session != null && session.clientId.isNotBlank()) {
            viewModel._uiState.update { it.copy(clientId = session.clientId, registrationFailed = false) }
            viewModel.refreshStatus()
        }
    }
}
