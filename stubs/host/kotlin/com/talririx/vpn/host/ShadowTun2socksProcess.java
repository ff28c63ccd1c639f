// Part of the host stand-in for "nativefork" (see NativeForkShadows.kt): Robolectric's ShadowProcess,
// except that killProcess(pid) also ends the tun2socks stand-in process with that pid.
package com.talririx.vpn.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(android.os.Process.class)
public class ShadowTun2socksProcess extends ShadowProcess {
    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        ShadowNativeFork.kill(pid);
    }
}
