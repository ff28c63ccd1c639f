/*
 * Text-change callback that stores the OTP input as typed, with no filtering or length cap.
 */
package com.talririx.vpn.ui

class NoIdModalOtpInput(private val otpState: androidx.compose.runtime.MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        otpState.value = it
    }
}
