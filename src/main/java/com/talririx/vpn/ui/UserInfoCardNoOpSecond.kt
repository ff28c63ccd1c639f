/*
 * A second stateless callback object that likewise returns at once without doing anything.
 */
package com.talririx.vpn.ui

internal object UserInfoCardNoOpSecond : Function0<Unit> {
    override fun invoke() {
        return
    }
}
