/*
 * Tests the connect button from the user's side, covering the paid and trial paths. They check
 * disconnecting while the tunnel is still being verified and the trial's countdown and expiry.
 * They also check each back-end refusal and the modal it opens, and a denied VPN consent. Each
 * test relies on AppTest's sign-in helpers and on flags set on Backend and Host before acting.
 * Success is judged from the UI state, the visible texts and whether NexusVpnService is running.
 */
package com.talririx.vpn

import com.talririx.vpn.host.Backend
import com.talririx.vpn.host.Host
import com.talririx.vpn.vpn.NexusVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The trial, connect and disconnect. */
class ConnectTest : AppTest() {
    @Test
    fun paidClientConnectsThroughTheTunnelAndDisconnects() {
        signInPaid()
        connect()
        // The back end assigns this server host to the connection.
        assertEquals("nl1.vpn-service.example", state.server)
        // Tapping the button while it reads "Подключено" disconnects.
        tap("Подключено")
        until(what = "Disconnected") { state.status == "Disconnected" }
    }

    @Test
    fun disconnectWhileTheTunnelIsBeingCheckedStaysDisconnected() {
        signInPaid()
        tap("Нажмите")
        // The service is already running, but the UI has not yet shown Connected, because
        // VpnEventCollector holds that status until the controller's probe finishes.
        until(what = "the tunnel up, its check pending") { NexusVpnService.isRunning }
        compose.runOnUiThread { vm.toggleConnection() }  // what the button does while connecting
        Host.pumpUntil(3_000) { false }  // past the check
        assertEquals("Disconnected", state.status)
    }

    @Test
    fun trialCountsDownAndASecondOrDisabledTrialIsRefused() {
        registered()
        tap("Пробный период")
        // The countdown text begins with this prefix, which is matched before the first value is
        // recorded.
        until(what = "countdown") { state.statusDetail.startsWith("ТЕСТОВЫЙ ПЕРИОД 14:") }
        val first = state.statusDetail
        // Compares strings, so a later tick sorts lower, for example "14:58" below "14:59". The
        // new text must also be on screen.
        until(what = "a later tick") { state.statusDetail < first && shown(state.statusDetail) }
        tap("Оформить подписку")
        tap("Пробный период")
        // A second trial request for the same client is refused.
        until(what = "already used") { shown("Тестовый период уже использован") }
        // With trials disabled on the back end, the refusal text changes.
        Backend.trialDisabled = true
        tap("Оформить подписку")
        tap("Пробный период")
        until(what = "unavailable") { shown("Тестовый период недоступен") }
    }

    @Test
    fun trialConnectsAndItsExpiryStopsTheVpn() {
        // A ten-second trial lets expiry happen within the 20-second wait below.
        Backend.trialSeconds = 10
        registered()
        tap("Пробный период")
        until(what = "trial") { state.trialSecondsLeft > 0 }
        connect()
        until(20_000, "expiry") { shown("Тестовый период истёк") }
        Host.pumpUntil(1_000) { false }  // the tunnel's own "Disconnected" must not replace the expiry notice
        assertFalse(NexusVpnService.isRunning)
        // The controller's own status has to agree, not only the UI state.
        assertEquals("Disconnected", vm.vpnController.status.value)
        assertTrue(shown("Тестовый период истёк"))
    }

    @Test
    fun refusedConnectsOpenTheirModals() {
        registered()
        // Without a stored id, tapping connect opens the no-ID modal instead of connecting.
        prefs().edit().remove("client_id").commit()
        tap("Нажмите")
        until(what = "no-ID modal") { shown("Получите Client ID и код в Telegram-боте.") }
        tap("Повторить регистрацию")
        until(what = "registered again") { clientId().isNotEmpty() && !state.showNoIdModal }
        refused("Устройство не привязано")  // registered, never signed in
        signIn()
        vm.openScreen("main")
        refused("Оформите тариф, чтобы пользоваться VPN.")  // signed in, unpaid
        // Each refusal detail the back end sends maps to a text in its own modal. connectRefusal
        // is overwritten on every pass, so each connect meets only that one refusal.
        for ((detail, text) in listOf(
            "device_limit_exceeded:3" to "Доступно устройств: 3",
            "abuse_detected" to "Обнаружена подозрительная активность",
            "device_inactive" to "Это устройство отключено",
            "phone_required" to "Подтвердите номер в Telegram.",
        )) {
            Backend.connectRefusal = detail
            refused(text)
        }
        assertFalse(NexusVpnService.isRunning)
    }

    /**
     * After every refusal the modal closes and the status must still be Disconnected. The expected
     * text serves as the assertion message.
     */
    private fun refused(text: String) {
        tap("Нажмите")
        until(what = text) { shown(text) }
        tap("Закрыть")
        assertEquals(text, "Disconnected", state.status)
    }

    @Test
    fun deniedVpnConsentLeavesTheVpnDisconnected() {
        // The host will refuse the VPN consent dialog.
        Host.grantVpnConsent = false
        signInPaid()
        tap("Нажмите")
        // A non-empty server shows the back end accepted the connect, so the Disconnected status
        // comes from the denied consent.
        until(what = "consent asked and denied") { state.server.isNotEmpty() && state.status == "Disconnected" }
        // After two more seconds the state must not have drifted to connecting.
        Host.pumpUntil(2_000, compose.activity) { false }
        assertEquals("Disconnected", state.status)
        assertFalse(NexusVpnService.isRunning)
        assertTrue(shown("Нажмите"))
    }
}
