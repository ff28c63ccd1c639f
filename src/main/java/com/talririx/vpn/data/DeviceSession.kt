/*
 * Pairs the local device id with the stored client id for backend requests.
 */
package com.talririx.vpn.data

data class DeviceSession(
    val deviceId: String,
    val clientId: String,
)
