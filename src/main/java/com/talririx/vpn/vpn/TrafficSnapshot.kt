/*
 * Immutable traffic figures: preformatted byte totals as text, plus numeric upload and download
 * rates, zero by default.
 */
package com.talririx.vpn.vpn

data class TrafficSnapshot(
    val uploadTotal: String = "0 B",
    val downloadTotal: String = "0 B",
    val totalTraffic: String = "0 B",
    val uploadBps: Double = 0.0,
    val downloadBps: Double = 0.0,
)
