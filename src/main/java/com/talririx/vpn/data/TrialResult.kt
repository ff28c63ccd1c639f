package com.talririx.vpn.data

/**
 * Sealed, so a when over results must cover all five outcomes.
 */
sealed class TrialResult {
    /**
     * Config is nullable, so a successful trial may carry no runtime configuration.
     */
    data class Success(
        val sessionId: Int,
        val accessUntilMs: Long,
        val config: VpnRuntimeConfig?
    ) : TrialResult()

    data class Unavailable(val detail: String) : TrialResult()

    data class AlreadyUsed(val detail: String) : TrialResult()

    data class Disabled(val detail: String) : TrialResult()

    object Expired : TrialResult()
}
