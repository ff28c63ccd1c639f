package com.talririx.vpn.ui

/** Default rename callback for a device row — no-op. */
internal object DeviceRowNoOp : (String) -> Unit {
    /**
     * Discards the new name and returns Unit, so invoking it does nothing.
     */
    override fun invoke(p1: String) = Unit
}
