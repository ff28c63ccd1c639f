/*
 * Supplies one shared handler that does nothing when invoked, usable as a default callback.
 */
package com.talririx.vpn.ui

internal object LimitModalNoOp : () -> Unit {
    override fun invoke() = Unit
}
