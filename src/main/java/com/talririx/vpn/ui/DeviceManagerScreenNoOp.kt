package com.talririx.vpn.ui

/** Default rename callback — no-op. */
internal object DeviceManagerScreenNoOp : (String, String) -> Unit {
    /**
     * Discards both arguments and returns Unit, so calling it has no effect.
     */
    override fun invoke(p1: String, p2: String) = Unit
}
