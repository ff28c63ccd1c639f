/*
 * Suspending adapter that fixes resumeId at construction and passes it to resumeTrialSession,
 * returning that TrialResult.
 */
package com.talririx.vpn

import com.talririx.vpn.data.TrialResult
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessResumeClosure(
    private val model: MainViewModel,
    private val resumeId: Int
) : suspend (CoroutineScope) -> TrialResult {
    override suspend fun invoke(scope: CoroutineScope): TrialResult = model.repository.resumeTrialSession(resumeId)
}
