/*
 * Restarts the controller with a config captured at construction after a one-second wait.
 */
package com.talririx.vpn.vpn

import com.talririx.vpn.data.VpnRuntimeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class VpnControllerRestartOnNetworkClosure(
    private val controller: VpnController,
    private val cfg: VpnRuntimeConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during this delay, start is never called.
        delay(1000L)
        controller.start(cfg)
    }
}
