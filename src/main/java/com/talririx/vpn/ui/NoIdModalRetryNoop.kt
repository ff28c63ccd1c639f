/*
 * No-op Function0<Unit> singleton; invoke takes no arguments and returns Unit.
 */
package com.talririx.vpn.ui

object NoIdModalRetryNoop : Function0<Unit> {
    override fun invoke() {}
}
