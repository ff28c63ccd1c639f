/*
 * Single-argument String callback that ignores its input and does nothing.
 */
package com.talririx.vpn.ui

object SettingsDropdownIgnore : Function1<String, Unit> {
    override fun invoke(it: String) {}
}
