/*
 * The devices registered to a client, plus the device limit the server reports.
 */
package com.talririx.vpn.data

data class DevicesResult(
    val devices: List<DeviceInfo>,
    val limit: Int,
)
