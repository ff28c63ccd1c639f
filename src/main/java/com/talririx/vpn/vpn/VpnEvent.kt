/*
 * Bundles a status string with upload and download rates and byte totals.
 */
package com.talririx.vpn.vpn

data class VpnEvent(
    val status: String = "",
    val uploadBps: Double = 0.0,
    val downloadBps: Double = 0.0,
    val uploadTotalBytes: Long = 0,
    val downloadTotalBytes: Long = 0,
)
