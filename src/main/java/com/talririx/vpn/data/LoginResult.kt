/*
 * Outcome of an OTP login: the ids used, plus binding details from the server that default when
 * absent.
 */
package com.talririx.vpn.data

data class LoginResult(
    val deviceId: String,
    val clientId: String,
    val deviceBound: Boolean = false,
    val newBinding: Boolean = false,
    val deviceSlot: Int? = null,
    val isPrimaryDevice: Boolean = false,
    val message: String = "",
)
