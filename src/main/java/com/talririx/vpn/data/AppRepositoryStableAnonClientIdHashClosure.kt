/*
 * Formats one byte as two lowercase hex digits for the anonymous client id.
 */
package com.talririx.vpn.data

internal object AppRepositoryStableAnonClientIdHashClosure : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
