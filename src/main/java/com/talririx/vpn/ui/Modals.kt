/*
 * Draws the overlay dialogs and the side menu that sit on top of the app's screens. Modal is the
 * shared frame: a full-screen scrim with taps blocked, and a scrolling card that shows a title,
 * optional text, optional content and one full-width button per action. NoIdModal and LimitModal
 * each pass a fixed list of labelled actions into Modal. NoIdModal also keeps the typed client ID
 * and code in remembered state and shares it with LoginFields and its login action. MenuPanel
 * draws its own scrim, which closes the menu on tap, beside a 280 dp column whose taps are
 * blocked.
 */
package com.talririx.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talririx.vpn.MainUiState

/**
 * Shared overlay color drawn behind both Modal and MenuPanel.
 */
private val Scrim = Color(0xCC000000)

/** Keeps taps from reaching whatever lies beneath this element. */
internal fun Modifier.blockTaps() = pointerInput(Unit) { awaitPointerEventScope { awaitPointerEventsForever() } }

/** Full-screen dialog card: title, text, optional content, one button per action. */
@Composable
internal fun Modal(title: String, text: String, vararg actions: Pair<String, () -> Unit>, content: @Composable ColumnScope.() -> Unit = {}) {
    // blockTaps covers the whole screen, not just the card, so taps outside the card reach nothing
    // beneath. Modal itself has no tap-outside dismissal; only its action buttons respond.
    Box(Modifier.fillMaxSize().background(Scrim).blockTaps(), contentAlignment = Alignment.Center) {
        // The outer 24 dp padding comes before clip, so it acts as a margin. The inner 20 dp comes
        // after verticalScroll, so it scrolls with the content and a long text stays reachable.
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(20.dp)).background(Panel)
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // An empty text is skipped entirely, so no blank line is left between the title and
            // the content.
            if (text.isNotEmpty()) Text(text, color = Muted, fontSize = 14.sp)
            // Caller content sits between the text and the buttons. NoIdModal uses this slot for
            // the login fields.
            content()
            // Buttons follow the vararg order. A call with no actions yields a card with no
            // buttons.
            for ((label, action) in actions) Button(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}

@Composable
fun NoIdModal(
    state: MainUiState,
    onLogin: (String, String) -> Unit = NoIdModalIgnoreLogin,
    onRetry: () -> Unit = NoIdModalRetryNoop,
    onDismiss: () -> Unit = NoIdModalDismissNoop,
) {
    val ctx = LocalContext.current
    // Typed values survive recomposition but are lost once the modal leaves composition. They are
    // separate from LoginScreen's own fields.
    val clientId = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    // A non-null errorMessage replaces the hint text. The four buttons appear in the order Войти,
    // Открыть бота, Повторить регистрацию, Закрыть.
    Modal(
        "Вход", state.errorMessage ?: "Получите Client ID и код в Telegram-боте.",
        "Войти" to NoIdModalLoginAction(onLogin, clientId, otp),
        "Открыть бота" to NoIdModalOpenBot1(ctx),
        "Повторить регистрацию" to onRetry,
        "Закрыть" to onDismiss,
    ) { LoginFields(state, clientId.value, NoIdModalClientIdInput(clientId), otp.value, NoIdModalOtpInput(otp)) }
}

@Composable
internal fun LimitModal(onPay: () -> Unit, onLogin: () -> Unit, onActivate: () -> Unit, onDismiss: () -> Unit = LimitModalNoOp) = Modal(
    "Лимит исчерпан", "Оформите подписку, войдите или активируйте пробный период.",
    "Оформить подписку" to onPay, "Войти" to onLogin, "Пробный период" to onActivate, "Закрыть" to onDismiss,
)

@Composable
fun MenuPanel(
    onNavigate: (String) -> Unit,
    onClose: () -> Unit = MenuPanelCloseNoop,
    onDevices: () -> Unit = MenuPanelDevicesNoop,
    onLogout: () -> Unit = MenuPanelLogoutNoop,
) {
    val ctx = LocalContext.current
    Box(Modifier.fillMaxSize()) {
        // The scrim is a sibling placed behind the column, so a tap anywhere outside the 280 dp
        // panel closes the menu.
        Box(Modifier.fillMaxSize().background(Scrim).clickable(onClick = onClose))
        // blockTaps on the panel stops taps in its gaps from falling through to the scrim and
        // closing the menu by accident.
        Column(Modifier.fillMaxHeight().width(280.dp).background(Panel).blockTaps().verticalScroll(rememberScrollState()).padding(16.dp)) {
            for ((label, screen) in listOf("Оплата" to "payment", "Настройки" to "settings", "Вход" to "login")) {
                // onClose runs before onNavigate, so the menu is already dismissed when the new
                // screen is shown.
                MenuItem(label) { onClose(); onNavigate(screen) }
            }
            MenuItem("Устройства") { onClose(); onDevices() }
            // Unlike the other items, the site and Telegram entries get no onClose call here.
            MenuItem("Сайт", OpenTalririxSite(ctx))
            MenuItem("Telegram", OpenTelegramBot(ctx))
            MenuItem("Выйти") { onClose(); onLogout() }
            MenuItem("Закрыть", onClose)
        }
    }
}

@Composable
private fun MenuItem(label: String, onClick: () -> Unit) =
    TextButton(onClick = onClick) { Text(label, color = Color.White, fontSize = 16.sp) }
