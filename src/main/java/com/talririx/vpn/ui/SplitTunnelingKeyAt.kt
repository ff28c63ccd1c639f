/*
 * Adapts a per-app key function to an index lookup over a fixed list.
 */
package com.talririx.vpn.ui

private class SplitTunnelingKeyAt(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
