/*
 * Shared object implementing Function0<Unit>; invoking it changes no state at all.
 */
package com.talririx.vpn.ui

object MainScreenTrialNoop : Function0<Unit> {
    override fun invoke() {}
}
