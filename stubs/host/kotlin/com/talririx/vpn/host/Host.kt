// Host helper (no product counterpart): does on the JVM what Android itself does around the app and
// what Robolectric only records: it runs the services the app starts, answers the system's VPN
// consent dialog, and clears what one run leaves to the next. Used by tests and the start, always
// from the main (test) thread.
package com.talririx.vpn.host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.talririx.vpn.vpn.NexusVpnService
import java.time.Duration
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    /** The user's answer to the VPN consent dialog: true = allow (RESULT_OK), false = deny. */
    @Volatile var grantVpnConsent = true

    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    private var lastReal = 0L

    /**
     * One round of "the system": runs due main-looper work, answers a pending VPN consent dialog of
     * [activity] (if given), and delivers every recorded startService/startForegroundService intent
     * to its service: one instance per service class, created on its first start, onStartCommand
     * for each intent. Call it regularly.
     */
    fun pump(activity: Activity? = null) {
        // The app's clock (Robolectric's, which also answers System.currentTimeMillis in app code)
        // moves with real time, as a device's does, so delays and timers come due.
        val real = Instant.now().toEpochMilli()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (lastReal == 0L) 0 else real - lastReal))
        lastReal = real
        if (activity != null) answerVpnConsent(activity)
        val app = RuntimeEnvironment.getApplication()
        if (services.values.any { it.get().application !== app }) dropServices()   // left by an earlier test
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps every 50 ms until [done] holds (true) or [timeoutMs] has passed (false). */
    fun pumpUntil(timeoutMs: Long, activity: Activity? = null, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump(activity)
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    /**
     * Delivers [intent] to [activity]'s onNewIntent, as the system does for a running activity. The
     * launch intent is put back: ActivityScenario finds its activity by it (closing hangs otherwise).
     */
    fun deliverNewIntent(activity: Activity, intent: Intent) {
        val launch = activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        activity.intent = launch
    }

    /** The activities the app has started since the last call, oldest first (Robolectric only records them). */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    /** Installs an app labelled [label] as package [pkg] on the device, as a phone has apps. */
    fun installApp(pkg: String, label: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } })

    /** Answers the consent dialog (the intent VpnService.prepare gave) that [activity] launched for a result. */
    fun answerVpnConsent(activity: Activity): Boolean {
        val shadow = shadowOf(activity)
        val request = shadow.peekNextStartedActivityForResult() ?: return false
        if (!request.intent.filterEquals(VpnService.prepare(activity))) return false
        shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, if (grantVpnConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return true
    }

    /**
     * Between runs: stops a tunnel left running (STOP to the service: frees port 10808), destroys the
     * service instances, ends leftover tun2socks stand-ins, drops pending service starts and the
     * replayed last VpnEvent, and sets consent back to "allow".
     */
    fun reset() {
        dropServices()
        ShadowNativeFork.killAll()
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        NexusVpnService.events.resetReplayCache()
        grantVpnConsent = true
        lastReal = 0L
    }

    private fun dropServices() {
        services[NexusVpnService::class.java.name]?.let { c ->
            c.withIntent(Intent(c.get(), NexusVpnService::class.java).setAction(NexusVpnService.ACTION_STOP)).startCommand(0, ++startId)
        }
        destroyServices()
    }

    /** Destroys the service instances, as the system does (e.g. when another VPN takes the consent). */
    fun destroyServices() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }
}
