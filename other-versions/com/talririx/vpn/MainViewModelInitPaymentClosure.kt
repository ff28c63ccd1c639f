/*
 * Starts a payment through MainViewModel as a suspend lambda, running two IO-dispatched steps in
 * order, where the session from the first feeds the second along with the provider. Success or any
 * thrown failure both end in one UI state update.
 */
package com.talririx.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class MainViewModelInitPaymentClosure(
    private val viewModel: MainViewModel,
    private val provider: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Resolve the device session first, then request a payment for it with the chosen provider
            val session = withContext(Dispatchers.IO, MainViewModelInitPaymentSessionClosure1x1x1(viewModel))
            withContext(Dispatchers.IO, MainViewModelInitPaymentClosure1x1x1(viewModel, session, provider))
        }.onSuccess { result ->
            viewModel._uiState.update {
                it.copy(
                    payStatus = result.status,
                    payUrl = result.paymentUrl ?: "",
                    qrPayload = result.qrPayload ?: ""
                )
            }
            // Fast polling starts only after the new status is in state, and is never started on
            // failure.
            viewModel.startPaymentFastPoll()
        }.onFailure {
            viewModel._uiState.update {
                it.copy(
                    payStatus = "Недоступно",
                    payUrl = "",
                    qrPayload = ""
                )
            }
        }
    }
}
