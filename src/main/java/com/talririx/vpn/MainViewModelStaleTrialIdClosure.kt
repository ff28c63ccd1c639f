/*
 * Suspending adapter that reads the repository's trial session id through getTrialSessionId.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelStaleTrialIdClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = viewModel.repository.getTrialSessionId()
}
