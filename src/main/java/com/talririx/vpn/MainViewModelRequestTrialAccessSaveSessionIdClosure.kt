/*
 * Saves only the session id of a trial result; the result must be a TrialResult.Success.
 */
package com.talririx.vpn

import com.talririx.vpn.data.TrialResult
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessSaveSessionIdClosure(
    private val model: MainViewModel,
    private val result: TrialResult
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // For any other TrialResult the cast throws, so nothing is saved.
        model.repository.saveTrialSessionId((result as TrialResult.Success).sessionId)
    }
}
