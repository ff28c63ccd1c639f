/*
 * Suspending adapter over MainViewModel that returns the repository's getTrialAccessUntilMs value
 * unchanged.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelAccessUntilMsClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long = viewModel.repository.getTrialAccessUntilMs()
}
