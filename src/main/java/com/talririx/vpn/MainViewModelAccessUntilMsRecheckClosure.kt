/*
 * Suspending adapter that reads the repository's getTrialAccessUntilMs again each time it is
 * invoked.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelAccessUntilMsRecheckClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long = viewModel.repository.getTrialAccessUntilMs()
}
