package com.talririx.vpn.ui

object MenuPanelNoop1 : Function0<Unit> {
    /**
     * Invoking this has no effect; one shared instance serves every caller.
     */
    override fun invoke() {}
}
