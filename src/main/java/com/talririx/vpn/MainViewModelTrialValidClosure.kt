/*
 * Suspending adapter returning the repository's isTrialCurrentlyValid result for the view model.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelTrialValidClosure(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = viewModel.repository.isTrialCurrentlyValid()
}
