/*
 * Suspending adapter whose invoke clears the repository's trial state and returns nothing.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelClearTrialStateClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.clearTrialState()
    }
}
