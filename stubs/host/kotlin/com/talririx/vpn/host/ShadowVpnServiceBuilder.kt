// Host stand-in for the parts of android.net.VpnService.Builder that Robolectric cannot run on the
// JVM: the String overloads (they need Android's libcore InetAddress.parseNumericAddress), the
// per-app lists (they ask the system package manager) and establish() (it asks the system VPN
// manager for a TUN device). Here they are recorded, and establish() hands out a real
// ParcelFileDescriptor on a temporary file in place of the TUN device. Registered in
// robolectric.properties; the other Builder methods run as in android-all.
package com.talririx.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefixLength: Int) = real.also { addresses += "$address/$prefixLength" }
    @Implementation fun addRoute(address: String, prefixLength: Int) = real.also { routes += "$address/$prefixLength" }
    @Implementation fun addDnsServer(address: String) = real.also { dnsServers += address }
    @Implementation fun addAllowedApplication(packageName: String) = real.also { allowedApplications += packageName }
    @Implementation fun addDisallowedApplication(packageName: String) = real.also { disallowedApplications += packageName }

    @Implementation fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null)
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        file.delete()
        lastEstablished = this
        return fd
    }

    companion object {
        /** The builder whose establish() ran last (what the service configured), or null. */
        @Volatile @JvmStatic var lastEstablished: ShadowVpnServiceBuilder? = null

        @Resetter @JvmStatic fun reset() { lastEstablished = null }
    }
}
