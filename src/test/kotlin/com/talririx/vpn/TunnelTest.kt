package com.talririx.vpn

import android.app.NotificationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.talririx.vpn.data.AppRepository
import com.talririx.vpn.host.Backend
import com.talririx.vpn.host.Host
import com.talririx.vpn.host.ShadowVpnServiceBuilder
import com.talririx.vpn.vpn.NexusVpnService
import java.io.File
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Tunnel upkeep and split tunnelling. */
class TunnelTest : AppTest() {
    @Test
    fun deadPrimaryFallsOverTotalsUpdateAndAccessEndStillStartsGrace() {
        // /connect sorts nodes by name != custom_server. With no custom server every key is true,
        // and the stable sort keeps nl1, de1, fi1, so nl1 is tried first and closing it forces a
        // fallback.
        Backend.killNode("nl1.vpn-service.example")
        signInPaid()
        setPaid(clientId(), System.currentTimeMillis() + 20_000)
        connect()
        assertTrue(File(app.filesDir, "xray-config.json").readText().contains("\"de1.vpn-service.example\""))
        until(what = "traffic totals") { state.downloadTotal != "0 B" && shown("↓ ${state.downloadTotal}") }
        until(25_000, "grace") { state.graceSecondsLeft > 0 && shown("БЕСПЛАТНЫЙ ДОСТУП · 15 МИН.") }
        assertFalse(NexusVpnService.isRunning)
    }

    @Test
    fun deadTunnelIsBroughtBackWhileTheTrialCounts() {
        registered()
        tap("Пробный период")
        until(what = "trial") { state.trialSecondsLeft > 0 }
        connect()
        until(130_000, "the tunnel declared dead after 120 s without traffic") { state.status == "Failed" }
        until(30_000, "reconnected") { state.status == "Connected" && shown("Подключено") && state.trialSecondsLeft > 0 }
    }

    @Test
    fun notificationDisconnectActionStopsTheTunnel() {
        signInPaid()
        connect()
        notificationAction("Отключить")!!.actionIntent.send()
        // Pumps the host's queued work so the service handles the disconnect intent before the
        // state is polled.
        Host.pump(compose.activity)
        until(what = "Disconnected") { state.status == "Disconnected" && !NexusVpnService.isRunning }
    }

    @Test
    fun connectingNotificationCancelEndsTheAttempt() {
        signInPaid()
        // Cleared so the final assertNull proves that no tunnel was established after the cancel.
        ShadowVpnServiceBuilder.lastEstablished = null
        tap("Нажмите")
        until(what = "the connecting notification") { notificationAction("Отмена") != null }
        notificationAction("Отмена")!!.actionIntent.send()  // while the service still sets the tunnel up
        // The predicate never holds, so the host is pumped for the full 12 s.
        Host.pumpUntil(12_000) { false }  // past the setup and the 10 s failover watchdog
        assertEquals("Disconnected", state.status)
        assertFalse(NexusVpnService.isRunning)
        assertNull(ShadowVpnServiceBuilder.lastEstablished)
    }

    @Test
    fun serviceDestroyedByTheSystemEndsTheTunnel() {
        signInPaid()
        connect()
        Host.destroyServices()
        until(what = "Disconnected") { state.status == "Disconnected" && !NexusVpnService.isRunning }
        assertTrue(runCatching { Socket("127.0.0.1", 10808).close() }.isFailure)  // the core is stopped
    }

    @Test
    fun splitTunnellingDefaultsAndChosenModeReachTheTunnel() {
        val pkg = "org.example.browser"
        Host.installApp(pkg, "Example Browser")
        // The default bypass list is stored as one comma-separated string of package names.
        val defaults = AppRepository.DEFAULT_RUSSIAN_BYPASS_APPS.split(",")
        signInPaid()
        connect()  // first run: split on, "block", the default list
        ShadowVpnServiceBuilder.lastEstablished!!.let {
            // In block mode the app's own package is excluded along with the default list, and the
            // installed browser stays inside the tunnel.
            assertEquals((defaults + app.packageName).toSet(), it.disallowedApplications.toSet())
            assertEquals(emptyList<String>(), it.allowedApplications)
        }
        tap("Подключено")
        until(what = "Disconnected") { state.status == "Disconnected" }
        tap("Меню"); tap("Настройки"); tap("Раздельное туннелирование")
        until(what = "app list") { shown("Example Browser") }
        // The switch has no text of its own, so it is found as the toggleable node whose sibling
        // shows the app's label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Example Browser"))).performClick()
        tap("Только выбранные")
        tap("Назад"); tap("Назад")
        connect()
        ShadowVpnServiceBuilder.lastEstablished!!.let {
            // In "only selected" mode the allowed list is the defaults plus the chosen package,
            // and the app's own package is no longer added.
            assertEquals((defaults + pkg).toSet(), it.allowedApplications.toSet())
            assertEquals(emptyList<String>(), it.disallowedApplications)
        }
    }

    /** The action titled [title] of a posted notification, or null. */
    private fun notificationAction(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == title }
}
