/*
 * One handler built from two callbacks; an exception in onDismiss skips onLogin.
 */
package com.talririx.vpn.ui

/** Chains onDismiss + onLogin. */
internal class DismissThenLogin(
    private val onDismiss: () -> Unit,
    private val onLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onLogin()
    }
}
