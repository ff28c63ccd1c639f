/*
 * Suspending adapter that returns getTrialSessionId from the view model's repository.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelSessionIdClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = viewModel.repository.getTrialSessionId()
}
