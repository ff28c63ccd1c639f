/*
 * Collects the session flow, fetched on the IO dispatcher, into a SessionCollector until the flow
 * ends.
 */
package com.talririx.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

private class InitSessionLoader(private val model: MainViewModel) {
    suspend fun run() {
        try {
            val flow = withContext(Dispatchers.IO) { model.sessionFlow() }
            flow.collect(SessionCollector(model))
        } catch (_: Throwable) {
            // Any failure shows the trial-expired modal, unless the tunnel is connecting or
            // connected.
            if (model.vpnController.status.value != "Connected" && model.vpnController.status.value != "Connecting") {
                model._uiState.update { s -> s.copy(showTrialExpiredModal = true) }
            }
        }
    }
}
