/*
 * Returns an app entry's package name, ignoring every other field.
 */
package com.talririx.vpn.ui

private object SplitTunnelingPackageType : (AppEntry) -> String {
    override fun invoke(it: AppEntry): String = it.packageName
}
