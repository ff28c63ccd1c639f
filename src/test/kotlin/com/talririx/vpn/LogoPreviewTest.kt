/*
 * Checks under Robolectric that the logo animation preview screen composes, by finding its heading
 * text and a node carrying the logo's content description. The rule chain puts ComponentActivity
 * into the shadow package manager before the compose rule launches that activity.
 */
package com.talririx.vpn

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.talririx.vpn.host.ProviderInstallingRunner
import com.talririx.vpn.ui.preview.TalririxLogoAnimationPreviewScreen
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The logo animation preview composes and draws its logo resource. */
@RunWith(ProviderInstallingRunner::class)
class LogoPreviewTest {
    private val compose = createComposeRule()

    /**
     * The outer rule's before() runs ahead of the inner compose rule, so the activity entry
     * already exists when the compose rule starts the activity it hosts content in.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun previewComposesWithItsLogo() {
        compose.setContent { TalririxLogoAnimationPreviewScreen() }
        compose.onNodeWithText("Premium logo motion preview").assertExists()
        compose.onNodeWithContentDescription("Talririx logo").assertExists()
    }
}
