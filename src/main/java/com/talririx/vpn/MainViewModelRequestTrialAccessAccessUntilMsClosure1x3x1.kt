package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessAccessUntilMsClosure1x3x1(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Long {
    /**
     * Reads the stored trial expiry as a Long; the scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): Long = model.repository.getTrialAccessUntilMs()
}
