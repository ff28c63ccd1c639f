/*
 * Index-based content-type lookup: returns the content type of the app at that position.
 */
package com.talririx.vpn.ui

private class SplitTunnelingTypeAtDefault(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
