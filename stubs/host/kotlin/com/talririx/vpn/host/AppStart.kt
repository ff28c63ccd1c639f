package com.talririx.vpn.host

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.testing.TestListenableWorkerBuilder
import com.talririx.vpn.MainActivity
import com.talririx.vpn.NotificationWorker
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: TalririxApplication + MainActivity under Robolectric, against the stand-ins, driven by
 * the actions file given as -Dactions=FILE (one action a line, '#' comments):
 *   tap TEXT | toggle LABEL (the switch beside LABEL) | type LABEL=VALUE | wait SECONDS | link URI | nav SCREEN | consent allow|deny |
 *   notification TEXT (a posted notification's action, or the notification itself, by its title) |
 *   worker | app PACKAGE=LABEL (installs an app on the device) | crash TEXT (throws TEXT on a thread of
 *   the app) | shot NAME
 * In values, $CLIENT is the app's stored client id and $OTP the one-time code the stand-in issued
 * for it. After each action it prints the activities the app started ("opened: URI") and the texts
 * and switches on screen (popups included); shots go to target/screenshots/NAME.png.
 */
@RunWith(ProviderInstallingRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppStart {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() { override fun before() { Host.reset(); Backend.start() } })
        .around(compose)

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val file = System.getProperty("actions").orEmpty()
        val actions = if (file.isBlank()) listOf("shot start") else File(file).readLines()
        Host.startedActivities()  // MainActivity's own launch
        for (line in actions.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            runCatching { act(line.substringBefore(' '), expand(line.substringAfter(' ', ""))) }
                .onFailure { println("  failed: ${it.message?.lines()?.take(2)?.joinToString(" ")}") }
            Host.pump(compose.activity)
            compose.waitForIdle()
            Host.startedActivities().forEach { println("  opened: ${it.data ?: it.component?.className ?: it}") }
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            println("  screen: " + roots.flatMap { texts(it) }.joinToString(" | "))
        }
    }

    private fun act(verb: String, arg: String) {
        when (verb) {
            "tap" -> compose.onAllNodesWithText(arg).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            "toggle" -> {  // the switch on the row of the lowest text LABEL
                val row = compose.onAllNodesWithText(arg).fetchSemanticsNodes().last().boundsInRoot
                val toggles = compose.onAllNodes(isToggleable())
                toggles[toggles.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }].performClick()
            }
            "type" -> compose.onAllNodes(hasSetTextAction() and (hasText(arg.substringBefore('=')) or hasTestTag(arg.substringBefore('='))))[0]
                .performTextReplacement(arg.substringAfter('='))
            "wait" -> Host.pumpUntil((arg.toDouble() * 1000).toLong(), compose.activity) { false }
            "link" -> newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
            "nav" -> newIntent(Intent(app, MainActivity::class.java).putExtra("nav_to", arg))
            "consent" -> Host.grantVpnConsent = arg != "deny"
            "notification" -> tapNotification(arg)
            "worker" -> runBlocking { TestListenableWorkerBuilder<NotificationWorker>(app).build().doWork() }
                .also { println("  notifications: " + notifications().joinToString { n -> "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}" }) }
            "app" -> Host.installApp(arg.substringBefore('='), arg.substringAfter('='))
            "crash" -> thread { throw RuntimeException(arg) }.join()
            "shot" -> shot(arg)
            else -> println("  unknown action: $verb")
        }
    }

    private fun expand(s: String): String {
        val clientId = app.getSharedPreferences("talririx_prefs", Context.MODE_PRIVATE).getString("client_id", "").orEmpty()
        return s.replace("\$CLIENT", clientId).replace("\$OTP", Backend.client(clientId)?.otp.orEmpty())
    }

    private fun newIntent(intent: Intent) = compose.runOnUiThread { Host.deliverNewIntent(compose.activity, intent) }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun tapNotification(text: String) {
        for (n in notifications()) {
            val action = n.actions?.firstOrNull { it.title == text }
            val pending = action?.actionIntent ?: n.contentIntent.takeIf { n.extras.getCharSequence(Notification.EXTRA_TITLE) == text } ?: continue
            pending.send()
            shadowOf(app).nextStartedActivity?.let { newIntent(it) }
            return
        }
        println("  no notification or action '$text'")
    }

    private fun shot(name: String) = compose.runOnUiThread {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: $out")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "[switch $it]" }) +
            node.children.flatMap { texts(it) })
}
