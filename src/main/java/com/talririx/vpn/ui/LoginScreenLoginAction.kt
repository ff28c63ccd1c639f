/*
 * Zero-argument callback that passes the current client id and OTP to onLogin.
 */
package com.talririx.vpn.ui

import androidx.compose.runtime.MutableState

class LoginScreenLoginAction(
    private val onLogin: (String, String) -> Unit,
    private val clientIdState: MutableState<String>,
    private val otpState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Both values are read on each call, not captured at construction.
        onLogin(clientIdState.value, otpState.value)
    }
}
