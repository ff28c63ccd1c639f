/*
 * Holds one immutable status snapshot: connection state, speed text, plan and traffic figures,
 * best-server connection fields and grace-period minutes.
 */
package com.talririx.vpn.data

/**
 * Only state is required; other fields take defaults, such as speeds of "0.0 KB/s", zero traffic
 * bytes and a 15-minute daily grace allowance.
 */
data class StatusResult(
    val state: String,
    val uploadSpeed: String = "0.0 KB/s",
    val downloadSpeed: String = "0.0 KB/s",
    val expiresAt: String? = null,
    val planName: String? = null,
    val trafficUsedBytes: Long = 0,
    val trafficLimitBytes: Long = 0,
    val bestServer: String? = null,
    val bestUuid: String? = null,
    val bestPublicKey: String? = null,
    val bestShortId: String? = null,
    val bestSni: String? = null,
    val bestPort: Int? = null,
    val graceActive: Boolean = false,
    val graceDailyMinutes: Int = 15,
    val graceRemainingMinutes: Int = 0,
    val graceUsedTodayMinutes: Int = 0,
    val phoneRequired: Boolean = false
)
