/*
 * Suspending function that emits VpnEvent("Disconnected") on NexusVpnService.events when invoked,
 * and suspends for as long as emit does.
 */
package com.talririx.vpn.vpn

import kotlinx.coroutines.CoroutineScope

internal class NexusVpnServiceCoreShutdownClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NexusVpnService.events.emit(VpnEvent("Disconnected"))
    }
}
