package com.talririx.vpn.data

/**
 * One entry of GET /plans; priceRub is null when the plan has no price.
 */
data class MobilePlan(
    val id: Int,
    val name: String,
    val priceRub: Double?,
    val maxDevices: Int,
    val durationDays: Int,
    val trafficLimitBytes: Long,
)
