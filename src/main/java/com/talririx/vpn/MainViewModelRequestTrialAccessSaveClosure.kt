/*
 * Writes a successful trial result to the repository: access end first, then session id.
 */
package com.talririx.vpn

import com.talririx.vpn.data.TrialResult
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelRequestTrialAccessSaveClosure(
    private val model: MainViewModel,
    private val result: TrialResult
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Callers must pass a TrialResult.Success; for any other result, this cast throws before
        // either save runs.
        model.repository.saveTrialAccessUntil((result as TrialResult.Success).accessUntilMs)
        model.repository.saveTrialSessionId(result.sessionId)
    }
}
