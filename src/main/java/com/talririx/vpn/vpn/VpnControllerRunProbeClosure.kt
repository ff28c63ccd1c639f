/*
 * Suspending adapter that runs the controller's probe and returns its Boolean result unchanged.
 */
package com.talririx.vpn.vpn

import kotlinx.coroutines.CoroutineScope

class VpnControllerRunProbeClosure(private val controller: VpnController) :
    suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = controller.runProbe()
}
