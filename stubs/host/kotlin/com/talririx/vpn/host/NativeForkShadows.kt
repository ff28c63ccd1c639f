// Host stand-in for the native library "nativefork" (libnativefork.so, which forks tun2socks on a
// device): ShadowNativeFork answers NativeFork.startTun2socks with the pid of a real separate
// process, a `cat` waiting on a pipe from this JVM (so it also ends when the JVM ends), that
// /proc/<pid>/stat shows alive; it forwards nothing (the host has no TUN). ShadowTun2socksProcess
// extends Robolectric's ShadowProcess so that android.os.Process.killProcess(pid), which Robolectric
// only records, also ends such a child (in Java: Kotlin cannot declare a static that hides
// ShadowProcess.killProcess). Both are registered in robolectric.properties.
package com.talririx.vpn.host

import com.nexus.android.vpn.NativeFork
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NativeFork::class)
class ShadowNativeFork {
    companion object {
        /** Live tun2socks stand-ins by pid. */
        val children = ConcurrentHashMap<Int, Process>()

        @Implementation @JvmStatic
        fun startTun2socks(binPath: String, tunFd: Int, proxy: String): Int {
            val p = ProcessBuilder("cat").redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            children[p.pid().toInt()] = p
            return p.pid().toInt()
        }

        /** Ends every child still alive (for a clean slate between runs). */
        fun killAll() = children.keys.forEach { kill(it) }

        @JvmStatic fun kill(pid: Int) { children.remove(pid)?.let { it.destroy(); it.waitFor() } }
    }
}
