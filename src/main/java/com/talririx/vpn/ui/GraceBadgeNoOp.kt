package com.talririx.vpn.ui

/** Default callback — no-op. */
private object GraceBadgeNoOp : () -> Unit {
    /**
     * Takes no arguments and returns Unit, so invoking it has no effect.
     */
    override fun invoke() = Unit
}
