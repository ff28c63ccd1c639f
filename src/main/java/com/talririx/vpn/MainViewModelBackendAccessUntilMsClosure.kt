/*
 * Suspending adapter returning getBackendTrialAccessUntilMs from the view model's repository, a
 * different call from getTrialAccessUntilMs.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelBackendAccessUntilMsClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long = viewModel.repository.getBackendTrialAccessUntilMs()
}
