/*
 * Callback that calls onPay with the fixed method key "lavatop".
 */
package com.talririx.vpn.ui

class PaymentLavaTopAction(private val onPay: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        onPay("lavatop")
    }
}
