/*
 * Launches MainActivity without AppTest's setup, so the terms start out unaccepted. Accepting them
 * hides the terms modal and shows the main screen. After the view model store is cleared and the
 * activity is recreated, the terms modal stays hidden, which shows that acceptance was stored
 * rather than held only in memory.
 */
package com.talririx.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talririx.vpn.host.ProviderInstallingRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app starts through TalririxApplication; the terms gate shows until accepted. */
@RunWith(ProviderInstallingRunner::class)
class LaunchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun termsGateThenMainScreenAndAcceptanceIsKept() {
        rule.onNodeWithText("Условия использования").assertExists()
        rule.onNodeWithText("Принять").performClick()
        rule.onNodeWithText("Условия использования").assertDoesNotExist()
        rule.onNodeWithText("Нажмите").assertExists()
        rule.activity.viewModelStore.clear()  // a restart: the next activity makes a new MainViewModel
        // A new activity has to read the acceptance from storage.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Условия использования").assertDoesNotExist()
        rule.onNodeWithText("Нажмите").assertExists()
    }
}
