/*
 * Combines two callbacks into one handler that calls onDismiss, then onActivate.
 */
package com.talririx.vpn.ui

internal class DismissThenActivateAlt(
    private val onDismiss: () -> Unit,
    private val onActivate: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onActivate()
    }
}
