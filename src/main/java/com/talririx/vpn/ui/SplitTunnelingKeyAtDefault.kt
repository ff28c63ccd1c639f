/*
 * Same index-to-key adapter: maps a list position to the key of the app there.
 */
package com.talririx.vpn.ui

private class SplitTunnelingKeyAtDefault(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
