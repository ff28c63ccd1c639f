/*
 * Keys each app entry by its package name alone.
 */
package com.talririx.vpn.ui

private object SplitTunnelingPackageKey : (AppEntry) -> String {
    override fun invoke(it: AppEntry): String = it.packageName
}
