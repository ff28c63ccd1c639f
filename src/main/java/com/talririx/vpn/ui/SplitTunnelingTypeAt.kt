/*
 * Adapts a per-app content-type function to a list index; the result may be null.
 */
package com.talririx.vpn.ui

private class SplitTunnelingTypeAt(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
