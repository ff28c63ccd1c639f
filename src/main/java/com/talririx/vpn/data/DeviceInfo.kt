/*
 * One device entry from the devices list, parsed by AppRepository.getDevices.
 */
package com.talririx.vpn.data

data class DeviceInfo(
    val deviceId: String,
    val label: String,
    val createdAt: String,
    val isCurrent: Boolean,
)
