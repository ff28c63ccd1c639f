/*
 * Suspending adapter returning the repository's stored trial session id as an Int.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessSessionIdClosure(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = model.repository.getTrialSessionId()
}
