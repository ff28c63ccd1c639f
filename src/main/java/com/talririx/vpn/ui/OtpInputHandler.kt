package com.talririx.vpn.ui

/** onValueChange for the OTP field. */
internal class OtpInputHandler(
    private val otp: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stores input unchanged, with no digit filter or length limit.
        otp.value = value
    }
}
