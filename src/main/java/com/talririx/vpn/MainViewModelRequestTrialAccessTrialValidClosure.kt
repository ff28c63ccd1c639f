/*
 * Suspending adapter returning isTrialCurrentlyValid from the model's repository as a Boolean.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessTrialValidClosure(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = model.repository.isTrialCurrentlyValid()
}
