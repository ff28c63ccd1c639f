/*
 * Key function that ignores its argument and always returns null.
 */
package com.talririx.vpn.ui

private object SplitTunnelingNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
