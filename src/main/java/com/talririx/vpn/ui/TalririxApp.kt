/*
 * Draws the whole UI from the view model's state: one screen chosen by the state's screen string,
 * then every overlay whose flag is set, stacked over it. Each callback either calls a view model
 * method directly or first dismisses its modal and then runs the next action. Overlays are drawn
 * in the order they appear in the Box, so a later one sits above an earlier one. The terms modal
 * comes last and so covers everything else until it is accepted.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.talririx.vpn.MainViewModel

/**
 * These colours are internal so other files in the module can use them, while Dark stays private
 * to this file.
 */
internal val Lime = Color(0xFFCCFF00)
private val Dark = Color(0xFF04040A)
internal val Panel = Color(0xFF14141C)
internal val Muted = Color.White.copy(alpha = 0.6f)

/** Root of the UI: the current screen, then the overlays its state flags ask for. */
@Composable
fun TalririxApp(viewModel: MainViewModel) {
    // The flow is collected as Compose state, so every new uiState value recomposes this tree.
    val state by viewModel.uiState.collectAsState()
    val vm = viewModel
    // The context is used only by the support action of the soft-block modal.
    val ctx = LocalContext.current
    MaterialTheme(colorScheme = darkColorScheme(primary = Lime, onPrimary = Color.Black, background = Dark, surface = Panel)) {
        Box(Modifier.fillMaxSize().background(Dark).systemBarsPadding()) {
            // The transition runs only when the screen string changes. Any value not matched
            // below, "main" included, shows MainScreen.
            AnimatedContent(targetState = state.screen, transitionSpec = ContentTransformProvider, label = "screen") { screen ->
                when (screen) {
                    "payment" -> PaymentScreen(state, vm)
                    "settings" -> SettingsScreen(state, vm)
                    "split_tunneling" -> SplitTunnelingScreen(state.settings, vm::updateSettings) { vm.openScreen("settings") }
                    "devices" -> DeviceManagerScreen(state, vm::removeDevice, { vm.openScreen("main") }, vm::renameDevice)
                    "login" -> LoginScreen(state, vm)
                    "crashlog" -> CrashLogScreen(state, vm)
                    else -> MainScreen(state, vm::toggleConnection, vm::showNoIdModal, vm::openMenu, vm::requestTrialAccess, vm::showSubscriptionModal)
                }
            }
            // Several of these flags can be true at once, and every modal whose flag is set is
            // drawn.
            if (state.menuOpen) MenuPanel(vm::openScreen, vm::closeMenu, vm::openDeviceManager, vm::logout)
            if (state.showNoIdModal) NoIdModal(state, vm::loginWithOtp, vm::retryDeviceRegistration, vm::dismissNoIdModal)
            // The dialog shows the client id from the pending link. Cancel clears that pending
            // link rather than only hiding the dialog.
            if (state.showDeepLinkConfirmDialog) Modal(
                "Вход по ссылке", "Войти с Client ID ${state.pendingDeepLinkClientId}?",
                "Войти" to vm::confirmDeepLinkLogin, "Отмена" to vm::clearPendingDeepLink,
            )
            // Each action closes the subscription modal before it opens payment or requests a
            // trial. The plan list's retry reloads the plans with forceReload set.
            if (state.showSubscriptionModal) Modal(
                "Подписка", "Оформите тариф, чтобы пользоваться VPN.",
                "Оформить" to DismissThenPay(vm::dismissSubscriptionModal) { vm.openScreen("payment") },
                "Пробный период" to DismissThenActivateAlt(vm::dismissSubscriptionModal, vm::requestTrialAccess),
                "Закрыть" to vm::dismissSubscriptionModal,
            ) { PlanList(state) { vm.loadPlans(forceReload = true) } }
            // Each action dismisses the limit modal before it opens payment, shows the no-ID modal
            // or requests a trial.
            if (state.showLimitModal) LimitModal(
                onPay = DismissThenPay(vm::dismissLimitModal) { vm.openScreen("payment") },
                onLogin = DismissThenLogin(vm::dismissLimitModal, vm::showNoIdModal),
                onActivate = DismissThenActivate(vm::dismissLimitModal, vm::requestTrialAccess),
                onDismiss = vm::dismissLimitModal,
            )
            // Two steps run in this order: the modal closes, then the device manager opens.
            if (state.showDeviceLimitModal) Modal(
                "Лимит устройств", "Доступно устройств: ${state.deviceLimitMax}. Отключите лишнее устройство.",
                "Управление устройствами" to { vm.dismissDeviceLimitModal(); vm.openDeviceManager() },
                "Закрыть" to vm::dismissDeviceLimitModal,
            )
            if (state.showSoftBlockModal) Modal(
                "Доступ ограничен", "Обнаружена подозрительная активность. Напишите в поддержку.",
                "Поддержка" to DismissAndOpenTelegramBot(vm::dismissSoftBlockModal, ctx),
                "Закрыть" to vm::dismissSoftBlockModal,
            )
            // This modal has a single button and no dismiss, so nothing underneath can be used
            // until the terms are accepted.
            if (!state.isTermsAccepted) Modal(
                "Условия использования", "Продолжая, вы принимаете условия использования сервиса.",
                "Принять" to vm::acceptTerms,
            )
        }
    }
}
