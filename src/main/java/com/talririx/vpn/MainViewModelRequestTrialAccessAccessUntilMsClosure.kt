/*
 * Suspending adapter returning the repository's getTrialAccessUntilMs, reached through the model
 * held at construction.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessAccessUntilMsClosure(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long = model.repository.getTrialAccessUntilMs()
}
