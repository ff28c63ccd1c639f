package com.talririx.vpn.ui

/** Default callback — no-op. */
internal object GraceBadgeNoOp : () -> Unit {
    /**
     * Takes no arguments and returns Unit, so invoking it has no effect.
     */
    override fun invoke() = Unit
}
