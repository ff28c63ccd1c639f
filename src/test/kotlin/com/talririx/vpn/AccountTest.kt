/*
 * Drives the running app through AppTest's helpers, which tap texts, type into fields, deliver
 * intents and pump until a condition holds. Each test then checks both the screen and the back
 * end's record of the client. The flows covered are registration and its retry, sign-in by code
 * and by link, link and intent filtering, refreshing status on resume, and logout. The last test
 * calls AppRepository directly to check how sign-in errors map to their texts and how the trial
 * deadline is read.
 */
package com.talririx.vpn

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import com.talririx.vpn.data.ApiException
import com.talririx.vpn.data.AppRepository
import com.talririx.vpn.data.DeviceSession
import com.talririx.vpn.data.SettingsState
import com.talririx.vpn.data.TrialResult
import com.talririx.vpn.host.Backend
import com.talririx.vpn.host.Host
import com.talririx.vpn.vpn.NexusVpnService
import java.time.Instant
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Registration, sign-in (code and link), status refresh, logout. */
class AccountTest : AppTest() {
    /**
     * The back end must have issued a code for this client, and the double-bang fails the test at
     * once if it has not.
     */
    private fun otp(id: String) = Backend.client(id)!!.otp!!
    /**
     * Adds one to the right code, wraps at a million and pads to six digits, so the result always
     * differs from the right code. For example, 123456 becomes 123457 and 999999 becomes 000000.
     */
    private fun wrongOtp(id: String) = "%06d".format((otp(id).toInt() + 1) % 1_000_000)
    /**
     * A client counts as signed in once the back end lists at least one device for it.
     */
    private fun loggedIn(id: String) = Backend.client(id)!!.devices.isNotEmpty()

    /**
     * The URI is sent as an ACTION_VIEW intent to the running activity, the same path a tapped
     * link takes.
     */
    private fun link(uri: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Test
    fun registersAtStartAndNoIdModalRetriesOrCloses() {
        val id = registered()
        // As if registration had failed: no id stored and the back end out of reach.
        prefs().edit().remove("client_id").commit()
        Backend.stop()
        tap("Нажмите")
        tap("Повторить регистрацию")
        // The retry has finished only once auth loading ends, and the modal must still be up after
        // a failed retry.
        until(what = "failed retry") { !state.isAuthLoading }
        assertTrue(shown("Повторить регистрацию"))
        tap("Закрыть")
        assertFalse(shown("Повторить регистрацию"))
        // Connecting without a stored id reopens the no-ID modal.
        tap("Нажмите")
        Backend.start()
        tap("Повторить регистрацию")
        // The retry must store the same client id that the start-up registration received.
        until(what = "registration on retry") { clientId() == id && !shown("Повторить регистрацию") }
    }

    @Test
    fun wrongCodeShowsServerTextAndRightCodeLogsInAndRefreshesStatus() {
        val id = registered()
        tap("Войти по коду")
        type("Client ID", id)
        type("otp", wrongOtp(id))
        tap("Войти")
        // The server's error text is shown inside the no-ID modal itself.
        until(what = "error in the no-ID modal") { shown("Неверный код") && shown("Повторить регистрацию") }
        tap("Закрыть")
        setPaid(id, System.currentTimeMillis() + 30L * 86_400_000)  // now only the login's refresh can show it
        tap("Меню")
        tap("Вход")
        type("Client ID", id)
        type("otp", otp(id))
        tap("Войти")
        // Both conditions are needed: the back end has bound a device, and the app has taken in
        // the paid status.
        until(what = "login and status") { loggedIn(id) && state.isPremium }
        tap("Назад")
        // "3 месяца" is the name of the plan that setPaid assigns.
        until(what = "status detail") { shown("3 месяца") }
    }

    @Test
    fun deepLinkAsksBeforeLoggingInAndCanBeCancelled() {
        val id = registered()
        // A link using the app's own scheme only asks for confirmation and does not sign in yet.
        link("talririx://login?client_id=$id&otp=${otp(id)}")
        assertTrue(shown("Войти с Client ID $id"))
        tap("Отмена")
        assertFalse(shown("Вход по ссылке"))
        // Cancelling also clears the pending code, not just the dialog.
        assertEquals("", state.pendingDeepLinkOtp)
        // The https form of the link opens the same confirmation dialog.
        link("https://link.vpnapp.example/login?client_id=$id&otp=${otp(id)}")
        tap("Войти")
        until(what = "deep-link login") { loggedIn(id) && !state.isAuthLoading }
        assertFalse(shown("Вход по ссылке"))
    }

    @Test
    fun badLinksAndUnlistedScreensAreIgnored() {
        // A well-formed query with a seven-digit client id, which the second and third bad links
        // reuse.
        val q = "client_id=1234567&otp=123456"
        // The three links fail in different ways: the first has a six-digit id, the second the
        // logout path, and the third the account path. None of them may open the confirmation
        // dialog.
        for (bad in listOf("talririx://login?client_id=123456&otp=123456", "talririx://logout?$q", "https://link.vpnapp.example/account?$q")) {
            link(bad)
            assertFalse(bad, state.showDeepLinkConfirmDialog)
        }
        // Opening crashlog through the nav_to extra is ignored and the main screen stays, while
        // settings is honoured.
        deliver(Intent(app, MainActivity::class.java).putExtra("nav_to", "crashlog"))
        assertEquals("main", state.screen)
        deliver(Intent(app, MainActivity::class.java).putExtra("nav_to", "settings"))
        assertTrue(shown("Раздельное туннелирование"))
    }

    @Test
    fun statusIsRefreshedOnResume() {
        val id = registered()
        Host.pumpUntil(500, compose.activity) { false }  // the start's own status calls are over
        setPaid(id, System.currentTimeMillis() + 30L * 86_400_000)
        // Pumping alone must not bring the new paid status in; only the resume below should.
        Host.pump(compose.activity)
        assertFalse(state.isPremium)
        // Stepping down to STARTED and back up to RESUMED fires the activity's resume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until(what = "premium after resume") { shown("3 месяца") && !shown("Оформить подписку") }
    }

    @Test
    fun logoutStopsTheTunnelAndForgetsTheAccount() {
        signInPaid()
        connect()
        val settings = state.settings
        tap("Меню")
        tap("Выйти")
        // The account is cleared before the screen: wait for the screen's reset, the logout's last step.
        until(what = "logout") { clientId().isEmpty() && !NexusVpnService.isRunning && state.status == "Disconnected" && !state.isPremium }
        assertFalse(AppRepository(app).isCachedPremium())
        // Logout clears the account but keeps the user's settings.
        assertTrue("settings kept", settings == state.settings)
        // A null job counts as not active, so each of these jobs is either absent or stopped.
        listOf(vm.accessUntilJob, vm.graceCountdownJob, vm.trialCountdownJob, vm.fastStatusPollJob)
            .forEach { assertFalse(it?.isActive == true) }
        assertTrue(shown("Оформить подписку"))
    }

    /** Rules: the texts the sign-in errors map to; the deadlines the back end sends are read. */
    @Test
    fun loginErrorsMapToTheirTextsAndDeadlinesAreParsed() {
        val id = registered()
        val repo = AppRepository(app)
        fun error(call: () -> Unit) = assertThrows(ApiException::class.java) { call() }.message.orEmpty()
        // No client exists with the id 0000000.
        assertTrue(error { repo.loginWithOtp("0000000", "123456") }.startsWith("Пользователь не найден"))
        repo.loginWithOtp(id, otp(id))  // binds this device: the plan allows one
        // Changing the stored device id makes the repository act as a second device of the same
        // client.
        prefs().edit().putString("device_id", "second-device").commit()
        assertTrue(error { repo.loginWithOtp(id, otp(id)) }.startsWith("Доступ запрещён"))
        assertTrue(error { repo.connect(DeviceSession("second-device", id), SettingsState()) }.startsWith("Этот ID уже привязан"))
        val wrong = wrongOtp(id)
        // MAX_WRONG_OTP minus one wrong codes are each refused with an ordinary error, and the
        // next one reaches the attempt limit.
        repeat(Backend.MAX_WRONG_OTP - 1) { error { repo.loginWithOtp(id, wrong) } }
        assertTrue(error { repo.loginWithOtp(id, wrong) }.startsWith("Слишком много попыток"))

        val trial = repo.requestTrialAccess() as TrialResult.Success
        // The deadline must be within five seconds of now plus trialSeconds times 1000.
        assertTrue(abs(trial.accessUntilMs - Instant.now().toEpochMilli() - Backend.trialSeconds * 1000) < 5_000)
    }
}
