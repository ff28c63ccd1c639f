/*
 * Login callback singleton that discards the client id and OTP, doing nothing.
 */
package com.talririx.vpn.ui

object NoIdModalIgnoreLogin : Function2<String, String, Unit> {
    override fun invoke(clientId: String, otp: String) {}
}
