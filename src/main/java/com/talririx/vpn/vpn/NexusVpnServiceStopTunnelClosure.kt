/*
 * Suspend function object that emits a "Disconnected" VpnEvent through NexusVpnService.events each
 * time it runs.
 */
package com.talririx.vpn.vpn

import kotlin.Unit
import kotlinx.coroutines.CoroutineScope

internal class NexusVpnServiceStopTunnelClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NexusVpnService.events.emit(VpnEvent("Disconnected"))
    }
}
