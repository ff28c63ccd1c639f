package com.talririx.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.talririx.vpn.host.Backend
import com.talririx.vpn.host.Host
import com.talririx.vpn.host.ProviderInstallingRunner
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The app as its user meets it: MainActivity (terms already accepted) against the stand-in back end,
 * with the host running services and answering the VPN consent dialog.
 */
@RunWith(ProviderInstallingRunner::class)
abstract class AppTest {
    protected open val termsAccepted = true
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Host.reset()
            Backend.start().reset()
            prefs().edit().putBoolean("terms_accepted", termsAccepted).commit()
        }
        override fun after() = Host.reset()
    }).around(compose)

    protected val app: Context get() = RuntimeEnvironment.getApplication()
    protected val vm: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    protected val state: MainUiState get() = vm.uiState.value

    protected fun prefs() = app.getSharedPreferences("talririx_prefs", Context.MODE_PRIVATE)
    protected fun clientId(): String = prefs().getString("client_id", "").orEmpty()
    /** Waits for the device registration the app makes at start; returns the stored client id. */
    protected fun registered(): String { until(what = "registration") { clientId().isNotEmpty() }; return clientId() }

    /** Pumps the host until [done] holds; fails after [ms]. */
    protected fun until(ms: Long = 15_000, what: String = "condition", done: () -> Boolean) =
        assertTrue("timed out waiting for $what", Host.pumpUntil(ms, compose.activity) { compose.waitForIdle(); done() })

    protected fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Taps the topmost node showing [text], scrolled into view first. */
    protected fun tap(text: String) {
        until(what = "'$text' on screen") { shown(text) }
        compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }
            .apply { runCatching { performScrollTo() } }.performClick()
        Host.pump(compose.activity)
    }

    protected fun type(label: String, value: String) = compose
        .onAllNodes(hasSetTextAction() and (hasText(label) or hasTestTag(label)))[0].performTextReplacement(value)

    /** Delivers [intent] to the running activity, as the system does for a link or a notice. */
    protected fun deliver(intent: Intent) {
        compose.runOnUiThread { Host.deliverNewIntent(compose.activity, intent) }
        Host.pump(compose.activity)
        compose.waitForIdle()
    }

    /** Registration done, signs in on the login screen with the code the stand-in issued. */
    protected fun signIn() {
        registered()
        vm.openScreen("login")
        type("Client ID", clientId())
        type("otp", Backend.client(clientId())!!.otp!!)
        tap("Войти")
        until(what = "sign-in") { Backend.client(clientId())!!.devices.isNotEmpty() && !state.isAuthLoading }
    }

    /** Pays for [id]'s subscription (plan "3 месяца") until [untilMs]: only test code does this. */
    protected fun setPaid(id: String, untilMs: Long) =
        synchronized(Backend) { Backend.client(id)!!.apply { paidUntil = untilMs; plan = Backend.plans[1] } }

    /** A signed-in client whose subscription the test (never the app) has paid for. */
    protected fun signInPaid(untilMs: Long = System.currentTimeMillis() + 30L * 86_400_000) {
        registered()
        setPaid(clientId(), untilMs)  // before sign-in: no refresh can still bring the unpaid status
        signIn()
        until(what = "premium") { state.isPremium }
        vm.openScreen("main")
    }

    protected fun connect() {
        tap("Нажмите")
        until(30_000, "Connected") { state.status == "Connected" }
    }
}
