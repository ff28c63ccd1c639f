/*
 * Suspending adapter that hands back the Flow from ensureDeviceSession; invoke only obtains the
 * flow, and nothing here collects it, so collecting it is left to the caller.
 */
package com.talririx.vpn

import com.talririx.vpn.data.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class MainViewModelEnsureDeviceSessionClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Flow<DeviceSession?> {
    override suspend fun invoke(scope: CoroutineScope): Flow<DeviceSession?> =
        viewModel.repository.ensureDeviceSession()
}
