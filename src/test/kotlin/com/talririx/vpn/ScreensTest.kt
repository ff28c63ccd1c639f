package com.talririx.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.testing.TestListenableWorkerBuilder
import com.talririx.vpn.host.Backend
import com.talririx.vpn.host.Host
import com.talririx.vpn.host.ShadowVpnServiceBuilder
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The secondary screens, menu, modals and the worker's notices. */
class ScreensTest : AppTest() {
    /**
     * Both taps go by visible text: first the menu button, then the entry named by item.
     */
    private fun menu(item: String) { tap("Меню"); tap(item) }

    /** The VIEW links the app has opened since the last call (other started activities are dropped). */
    private fun viewed(): List<String> = Host.startedActivities().filter { it.action == Intent.ACTION_VIEW }.map { it.dataString.orEmpty() }

    @Test
    fun devicesAreListedRemovedAndRenamed() {
        registered()
        menu("Устройства")
        until(what = "the load's failure") { shown("Не удалось загрузить устройства") }  // not signed in yet
        signIn()
        tap("Назад")
        val devices = Backend.client(clientId())!!.devices
        // The HTTP handler changes this map inside synchronized(Backend), so the test takes the
        // same lock. A direct insert also bypasses the device limit that login enforces.
        synchronized(Backend) { devices["other-phone"] = Backend.Device("other-phone", "Pixel 7", 0) }
        menu("Устройства")
        until(what = "device list") { shown("Ваши устройства") && shown("robolectric") && shown("Pixel 7") }

        tap("Отключить")  // the last row: the other phone
        until(what = "removal") { "other-phone" !in devices && !shown("Pixel 7") }

        type("Это устройство", "Рабочий")
        tap("Переименовать")
        // single() also confirms that the removal left only this device on the server.
        until(what = "rename") { devices.values.single().label == "Рабочий" && !state.isAuthLoading }
    }

    @Test
    fun paymentScreenListsPlansAndOpensTheLinkWhileUnpaid() {
        registered()
        menu("Оплата")
        // The labels follow Backend.plans: Plan(1, "1 месяц", 299.0, 1, 30) becomes "1 месяц · 30
        // дн. · 299 ₽", with the price shown without a fraction.
        until(what = "plans") { listOf("1 месяц · 30 дн. · 299 ₽", "3 месяца · 90 дн. · 799 ₽", "12 месяцев · 365 дн. · 2490 ₽").all(::shown) }
        viewed()
        tap("Оплатить")
        tap("Перейти к оплате")
        // /payment/init answers with pay.vendor.example/checkout/ followed by a random order UUID,
        // so only the prefix can be checked.
        assertTrue(viewed().single().startsWith("https://pay.vendor.example/checkout/"))
        assertFalse(state.isPremium)
    }

    @Test
    fun customDnsPersistsAcrossRestartAndReachesTheTunnel() {
        signInPaid()
        menu("Настройки")
        tap("DNS: auto")
        tap("custom")
        type("DNS-сервер", "9.9.9.9")
        // The DNS setting is stored under the preference key s_dns; polling on that key makes sure
        // it is on disk before the restart.
        until(what = "saved") { prefs().getString("s_dns", "") == "9.9.9.9" }
        compose.activity.viewModelStore.clear()  // a restart: the next activity makes a new MainViewModel
        compose.activityRule.scenario.recreate()
        until(what = "settings reloaded") { state.settings.dnsMode == "custom" && state.settings.customDns == "9.9.9.9" }
        connect()
        // The server list handed to the VPN builder holds only the custom server, with nothing
        // added automatically.
        assertEquals(listOf("9.9.9.9"), ShadowVpnServiceBuilder.lastEstablished!!.dnsServers)
    }

    @Test
    fun crashIsLoggedPostedShownAndCleared() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // runCatching keeps anything the default handler throws from ending the test, so the
        // checks below still run.
        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("test crash 42").apply { stackTrace = arrayOf() }) }
        val log = File(app.filesDir, "crash.log")
        assertTrue(log.readText().contains("IllegalStateException: test crash 42"))
        assertTrue(Backend.crashReports.any { "test crash 42" in it })

        menu("Настройки")
        tap("Журнал ошибок")
        until(what = "crash log") { shown("========== CRASH ==========") && shown("test crash 42") }
        tap("Очистить")
        until(what = "back to settings") { state.screen == "settings" }
        // Clearing the log deletes the crash.log file itself, not just its text.
        assertFalse(log.exists())
    }

    @Test
    fun menuOpensLoginAndLeavesForSiteAndTelegram() {
        menu("Вход")
        until(what = "login screen") { shown("Получить код в Telegram") }
        tap("Назад")
        tap("Меню")
        viewed()
        tap("Сайт")
        tap("Telegram")
        // Compared as a set because the order in which the two links are opened does not matter.
        assertEquals(setOf("https://vpn-site.example", "https://t.me/ExampleVpnBot"), viewed().toSet())
        tap("Закрыть")
        until(what = "menu closed") { !shown("Сайт") }
    }

    @Test
    fun modalsShowTheirTextAndTheirButtonsAct() {
        // flag writes straight into the view model's state flow. This opens each modal without
        // setting up the server conditions that would normally cause it.
        fun flag(set: (MainUiState) -> MainUiState) = vm._uiState.update(set)  // job 16 starts from these flags
        tap("Оформить подписку")
        until(what = "subscription modal with plans") { shown("Подписка") && shown("299 ₽") }
        tap("Закрыть")
        until(what = "closed") { !shown("Оформите тариф") }
        tap("Оформить подписку")
        tap("Оформить")
        until(what = "payment screen") { state.screen == "payment" && !state.showSubscriptionModal }

        flag { it.copy(screen = "main", showLimitModal = true) }
        until(what = "limit modal") { shown("Лимит исчерпан") }
        tap("Войти")
        until(what = "no-ID modal") { !state.showLimitModal && shown("Повторить регистрацию") }
        tap("Закрыть")

        // deviceLimitMax is the number the device-limit modal shows, so 3 appears as "Доступно
        // устройств: 3".
        flag { it.copy(showDeviceLimitModal = true, deviceLimitMax = 3) }
        until(what = "device-limit modal") { shown("Доступно устройств: 3") }
        tap("Управление устройствами")
        until(what = "device manager") { state.screen == "devices" && !shown("Лимит устройств") }

        flag { it.copy(showSoftBlockModal = true) }
        viewed()
        tap("Поддержка")
        until(what = "soft-block closed") { !shown("Доступ ограничен") }
        assertEquals(listOf("https://t.me/ExampleVpnBot"), viewed())
    }

    @Test
    fun workerWarnsOfExpiryAndGraceAndItsNoticeOpensPayment() {
        registered()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        // Each call moves the client's paid end to now plus offsetMs, clears earlier
        // notifications, runs the worker once synchronously and returns what it posted.
        fun noticesWhenPaidUntil(offsetMs: Long): List<Notification> {
            setPaid(clientId(), System.currentTimeMillis() + offsetMs)
            // Without cancelAll, notices from the previous offset would still be listed and the
            // single-title checks would fail.
            manager.cancelAll()
            runBlocking { TestListenableWorkerBuilder<NotificationWorker>(app).build().doWork() }
            return nm.allNotifications
        }
        fun List<Notification>.titles() = map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        val hour = 3_600_000L
        // The offsets are 20 h (under one day), 84 h (three and a half days) and 240 h (ten days).
        // Only the first two get a warning, and each gets a different title.
        assertEquals(listOf("⚠️ Talririx VPN — подписка истекает завтра!"), noticesWhenPaidUntil(20 * hour).titles())
        assertEquals(listOf("Talririx VPN — подписка через 3 дня"), noticesWhenPaidUntil(84 * hour).titles())
        assertEquals(emptyList<String>(), noticesWhenPaidUntil(240 * hour).titles())
        val grace = noticesWhenPaidUntil(-60_000).single()
        assertEquals("Talririx VPN — подписка истекла", grace.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Sending the grace notice's content intent starts MainActivity with a nav_to extra. The
        // test picks that intent from the started activities and delivers it to the running
        // activity.
        grace.contentIntent.send()
        deliver(Host.startedActivities().last { it.hasExtra("nav_to") })
        until(what = "payment screen") { state.screen == "payment" && shown("Оплатить") }
    }
}
