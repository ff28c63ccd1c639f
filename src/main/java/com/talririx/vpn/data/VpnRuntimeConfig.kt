/*
 * Carries one VPN session's server, DNS, payload and access settings as an immutable value.
 */
package com.talririx.vpn.data

/**
 * Fallback servers reuse this type, so each config can nest its own fallbacks.
 */
data class VpnRuntimeConfig(
    val sessionId: String,
    val server: String,
    val dnsServer: String,
    val payload: Map<String, String>,
    val fallbackServers: List<VpnRuntimeConfig> = emptyList(),
    val splitMode: String = "off",
    val bypassApps: String = "",
    val accessUntil: Long = 0L,
    val accessType: String = ""
)
