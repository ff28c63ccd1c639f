/*
 * Callback that opens the payment link held in the UI state via ACTION_VIEW.
 */
package com.talririx.vpn.ui

import android.content.Intent
import android.net.Uri
import com.talririx.vpn.MainUiState

class PaymentOpenLink(
    private val ctx: android.content.Context,
    private val state: MainUiState
) : Function0<Unit> {
    override fun invoke() {
        // paymentLink is read from the held state object at each call.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.paymentLink)))
    }
}
