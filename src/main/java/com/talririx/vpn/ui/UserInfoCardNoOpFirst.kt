/*
 * Shared callback object that does nothing when invoked and returns at once.
 */
package com.talririx.vpn.ui

internal object UserInfoCardNoOpFirst : Function0<Unit> {
    override fun invoke() {
        return
    }
}
