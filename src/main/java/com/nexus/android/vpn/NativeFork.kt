/*
 * Declares two JNI entry points in the nativefork library, each taking a binary path and a TUN
 * descriptor.
 */
package com.nexus.android.vpn

import kotlin.jvm.JvmStatic

object NativeFork {
    init {
        // Runs once on first access, before either external call; a missing library throws
        // UnsatisfiedLinkError here.
        System.loadLibrary("nativefork")
    }

    @JvmStatic external fun startHevTunnel(binPath: String, tunFd: Int, configPath: String): Int
    @JvmStatic external fun startTun2socks(binPath: String, tunFd: Int, proxy: String): Int
}
