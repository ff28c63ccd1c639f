/*
 * Saves the session id from a trial result that must be a Success, or the cast throws.
 */
package com.talririx.vpn

import com.talririx.vpn.data.TrialResult

private fun MainViewModel.saveFallbackSession(fallbackResult: TrialResult) {
    val fallback = fallbackResult as TrialResult.Success
    repository.saveTrialSessionId(fallback.sessionId)
}
