/*
 * Callback that runs the dismiss action and then the pay action, in that order.
 */
package com.talririx.vpn.ui

internal class DismissThenPay(
    private val onDismiss: () -> Unit,
    private val onPay: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
        onPay()
        return
    }
}
