package com.talririx.vpn.data

/**
 * Connection settings kept in prefs; the defaults are those loadSettings falls back to.
 * bypassApps is a comma-separated package list, splitMode "block" or "allow".
 */
data class SettingsState(
    val protocol: String = "auto",
    val portOverride: String = "",
    val customServer: String = "",
    val splitTunneling: Boolean = false,
    val bypassApps: String = "",
    val splitMode: String = "block",
    val killSwitch: Boolean = false,
    val dnsMode: String = "auto",
    val customDns: String = "",
    val retryLogic: Boolean = true,
    val turboMode: Boolean = false,
)
