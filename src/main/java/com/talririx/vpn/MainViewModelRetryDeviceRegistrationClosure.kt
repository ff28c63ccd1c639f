/*
 * Invoke only obtains the flow from ensureDeviceSession, the same call the ensure-device-session
 * adapter makes; nothing here collects it, and that is left to the caller.
 */
package com.talririx.vpn

import com.talririx.vpn.data.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

// Returns the repository's device session flow.
internal class MainViewModelRetryDeviceRegistrationClosure(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Flow<DeviceSession?> {

    override suspend fun invoke(scope: CoroutineScope): Flow<DeviceSession?> =
        model.repository.ensureDeviceSession()
}
