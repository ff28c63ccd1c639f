/*
 * Suspending adapter that calls requestTrialAccess on the model's repository and returns its
 * TrialResult as is.
 */
package com.talririx.vpn

import com.talririx.vpn.data.TrialResult
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessCallClosure(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> TrialResult {
    override suspend fun invoke(scope: CoroutineScope): TrialResult = model.repository.requestTrialAccess()
}
