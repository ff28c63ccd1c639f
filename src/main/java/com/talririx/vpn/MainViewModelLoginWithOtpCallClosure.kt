/*
 * Suspending adapter that fixes clientId and otp at construction and, on invoke, passes them to
 * loginWithOtp in that order, returning its LoginResult.
 */
package com.talririx.vpn

import com.talririx.vpn.data.LoginResult
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelLoginWithOtpCallClosure(
    private val viewModel: MainViewModel,
    private val clientId: String,
    private val otp: String
) : suspend (CoroutineScope) -> LoginResult {
    override suspend fun invoke(scope: CoroutineScope): LoginResult =
        viewModel.repository.loginWithOtp(clientId, otp)
}
