/*
 * Draws the app's Compose screens (main, payment, settings, crash log, login, devices and split
 * tunnelling) from a MainUiState snapshot. User actions go back through a MainViewModel or through
 * callbacks, and the screens keep only input state in remember. The payment, settings and login
 * screens wrap their content in ScreenColumn with a back action of vm.openScreen("main"); the
 * crash log goes back to "settings", and the devices and split tunnelling screens take their own
 * onBack. The split tunnelling screen keeps the app selection locally, loads the app list on the
 * IO dispatcher and saves through persistSplitTunneling, which folds the selection and mode into a
 * copy of SettingsState.
 */
package com.talririx.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talririx.vpn.ConnectionStage
import com.talririx.vpn.MainUiState
import com.talririx.vpn.MainViewModel
import com.talririx.vpn.data.DeviceInfo
import com.talririx.vpn.data.SettingsState
import com.talririx.vpn.ui.components.TalririxOtpInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- shared pieces ----

/** Secondary screen: back button and title above the content. */
@Composable
private fun ScreenColumn(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Every secondary screen gets the same 16 dp padding and 12 dp spacing between the header and
    // each content child.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Назад") }
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        // Content is placed in the same ColumnScope, below the header row, so it inherits the
        // spacing.
        content()
    }
}

/**
 * Error line with a fixed color, used by the plan list, payment, login and device screens.
 */
@Composable
internal fun ErrorText(text: String) = Text(text, color = Color(0xFFEF4444), fontSize = 13.sp)

@Composable
internal fun SectionHeader(text: String) =
    Text(text, color = Lime, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp, 12.dp))

@Composable
internal fun Hairline() = HorizontalDivider(thickness = 0.5.dp, color = Color.White.copy(alpha = 0.08f))

/** Client ID field and the OTP slots, shared by the login screen and the no-ID modal. */
@Composable
internal fun LoginFields(state: MainUiState, clientId: String, onClientId: (String) -> Unit, otp: String, onOtp: (String) -> Unit) {
    // KeyboardType.Number only chooses the soft keyboard; any filtering of the text is left to
    // onClientId.
    OutlinedTextField(
        clientId, onClientId, Modifier.fillMaxWidth(), label = { Text("Client ID") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Text("Код из Telegram", color = Muted, fontSize = 13.sp)
    // The "otp" test tag lets UI tests find the slots. Input is disabled while otpVerifying is
    // true, and the error look follows otpFailed.
    TalririxOtpInput(otp, onOtp, Modifier.testTag("otp"), isError = state.otpFailed, enabled = !state.otpVerifying)
}

@Composable
internal fun PlanList(state: MainUiState, onRetry: () -> Unit) {
    // Copied to a local val so the non-null check in when smart-casts it for ErrorText.
    val error = state.plansError
    // Loading wins over error. An empty plan list with no error draws nothing at all.
    when {
        state.plansLoading -> Text("Загрузка тарифов…", color = Muted)
        error != null -> { ErrorText(error); TextButton(onClick = onRetry) { Text("Повторить") } }
        else -> for (plan in state.plans) {
            // A price is shown truncated by toInt, so 299.9 shows as "299 ₽"; a null price shows
            // "—". Example: "Basic · 30 дн. · 299 ₽".
            Text("${plan.name} · ${plan.durationDays} дн. · ${plan.priceRub?.let { "${it.toInt()} ₽" } ?: "—"}", color = Color.White)
        }
    }
}

// ---- main ----

private fun statusText(status: String) = when (status) {
    "Connected" -> "Соединение установлено"
    "Connecting" -> "Подключение…"
    "Reconnecting" -> "Переподключение…"
    "Checking" -> "Проверка…"
    "Disconnected" -> "Отключено"
    "Failed" -> "Ошибка подключения"
    else -> status
}

@Composable
fun MainScreen(
    state: MainUiState,
    onConnect: () -> Unit,
    onLogin: () -> Unit,
    onMenu: () -> Unit = MainScreenMenuNoop,
    onTrial: () -> Unit = MainScreenTrialNoop,
    onSubscribe: () -> Unit = MainScreenSubscribeNoop,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The column centers its children, so the menu button is pinned to the start edge
        // explicitly.
        TextButton(onClick = onMenu, modifier = Modifier.align(Alignment.Start)) { Text("Меню", color = Color.White) }
        // The banner shows only while phoneRequired is true, and tapping it runs onLogin.
        if (state.phoneRequired) Text(
            "Подтвердите номер телефона в Telegram", color = Color.White, fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().background(Panel).drawBehind(PhoneRequiredBannerDraw)
                .clickable(onClick = onLogin).padding(16.dp, 12.dp),
        )
        // Minutes come from integer division: 119 seconds gives 1 and 59 seconds gives 0.
        ConnectionStageIndicator(state.connectionStage, state.graceSecondsLeft > 0, state.graceSecondsLeft / 60)
        // Reconnecting counts as connected. The stage range test uses ConnectionStage ordering, so
        // every stage between CHECKING_ACCESS and SWITCHING_SERVER, ends included, counts as
        // connecting.
        PremiumConnectButton(
            isConnected = state.status == "Connected" || state.status == "Reconnecting",
            isConnecting = state.status == "Connecting" ||
                state.connectionStage in ConnectionStage.CHECKING_ACCESS..ConnectionStage.SWITCHING_SERVER,
            isError = state.status == "Failed",
            busy = state.connectBusy,
            onClick = onConnect,
        )
        // Known status codes are shown as Russian text; any other status string is shown
        // unchanged.
        Text(statusText(state.status), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        if (state.server.isNotEmpty()) Text(state.server, color = Muted, fontSize = 13.sp)
        if (state.statusDetail.isNotEmpty()) Text(state.statusDetail, color = Lime, fontSize = 13.sp)
        if (state.trialError.isNotEmpty()) ErrorText(state.trialError)
        // Status "Grace" shows the badge even when graceSecondsLeft is 0, and it then reads 0
        // minutes.
        if (state.graceSecondsLeft > 0 || state.status == "Grace") GraceBadge(state.graceSecondsLeft / 60)
        Text("↑ ${state.uploadTotal}   ↓ ${state.downloadTotal}", color = Muted, fontSize = 13.sp)
        // Premium users see none of the trial, subscribe or code-login buttons.
        if (!state.isPremium) {
            // The trial button shows only while the trial is unexpired and no trial seconds
            // remain, for example before a trial has started.
            if (!state.isTrialExpired && state.trialSecondsLeft == 0) {
                OutlinedButton(onClick = onTrial, modifier = Modifier.fillMaxWidth()) { Text("Пробный период") }
            }
            Button(onClick = onSubscribe, modifier = Modifier.fillMaxWidth()) { Text("Оформить подписку") }
            TextButton(onClick = onLogin) { Text("Войти по коду") }
        }
    }
}

@Composable
internal fun GraceBadge(minutes: Int, onClick: () -> Unit = GraceBadgeNoOp) = Text(
    "БЕСПЛАТНЫЙ ДОСТУП · $minutes МИН.", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    modifier = Modifier.clip(RoundedCornerShape(100.dp)).background(Lime).clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 6.dp),
)

// ---- payment ----

@Composable
fun PaymentScreen(state: MainUiState, vm: MainViewModel) {
    val ctx = LocalContext.current
    // Keyed on Unit, so plans load once each time the screen enters composition. The retry button
    // passes forceReload = true.
    LaunchedEffect(Unit) { vm.loadPlans() }
    ScreenColumn("Оплата", { vm.openScreen("main") }) {
        if (state.isPremium) Text("Активный тариф ${state.planName}", color = Lime)
        PlanList(state) { vm.loadPlans(forceReload = true) }
        state.paymentError?.let { ErrorText(it) }
        // The button is disabled while paymentLoading is true, so repeated taps cannot start a
        // second init.
        Button(PaymentLavaTopAction(vm::initPayment), Modifier.fillMaxWidth(), enabled = !state.paymentLoading) { Text("Оплатить") }
        // The link button appears only after a non-empty paymentLink is in the state.
        if (state.paymentLink.isNotEmpty()) {
            Button(PaymentOpenLink(ctx, state), Modifier.fillMaxWidth()) { Text("Перейти к оплате") }
        }
        OutlinedButton(PaymentOpenBot(ctx), Modifier.fillMaxWidth()) { Text("Оплатить через Telegram") }
    }
}

// ---- settings, crash log ----

@Composable
private fun SettingsDropdown(label: String, value: String, options: List<String>, onSelect: (String) -> Unit = SettingsDropdownIgnore) {
    // The open flag is local to each dropdown and is reset on dismissal or on a pick.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text("$label: $value") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu closes before onSelect runs, so the new value shows in the collapsed button
            // label.
            for (option in options) DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onSelect(option) })
        }
    }
}

@Composable
fun SettingsScreen(state: MainUiState, vm: MainViewModel) {
    val s = state.settings
    ScreenColumn("Настройки", { vm.openScreen("main") }) {
        // Each edit sends a full copy of the current settings with one field changed.
        SettingsDropdown("DNS", s.dnsMode, listOf("auto", "custom")) { vm.updateSettings(s.copy(dnsMode = it)) }
        // The custom DNS field shows only in "custom" mode. Switching back to "auto" keeps the
        // customDns value, because copy leaves it as it was.
        if (s.dnsMode == "custom") OutlinedTextField(
            s.customDns, { vm.updateSettings(s.copy(customDns = it)) }, Modifier.fillMaxWidth(),
            label = { Text("DNS-сервер") }, singleLine = true,
        )
        Button({ vm.openScreen("split_tunneling") }, Modifier.fillMaxWidth()) { Text("Раздельное туннелирование") }
        // openCrashLog reads log files and may throw IOException.
        Button({ runCatching { vm.openCrashLog() } }, Modifier.fillMaxWidth()) { Text("Журнал ошибок") }
    }
}

/**
 * Back goes to the settings screen, not to main.
 */
@Composable
fun CrashLogScreen(state: MainUiState, vm: MainViewModel) = ScreenColumn("Журнал ошибок", { vm.openScreen("settings") }) {
    Button(vm::clearCrashLog) { Text("Очистить") }
    // The log text scrolls on its own, independently of the header and the clear button.
    Text(
        state.crashLog, color = Muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        modifier = Modifier.verticalScroll(rememberScrollState()),
    )
}

// ---- login ----

@Composable
fun LoginScreen(state: MainUiState, vm: MainViewModel) {
    val ctx = LocalContext.current
    val clientId = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    ScreenColumn("Вход", { vm.openScreen("main") }) {
        // Client ID and code are remembered per screen visit and are not shared with NoIdModal's
        // fields.
        LoginFields(state, clientId.value, ClientIdDigitsFilter(clientId), otp.value, OtpInputHandler(otp))
        state.errorMessage?.let { ErrorText(it) }
        // The button is disabled while isAuthLoading is true, so repeated taps cannot start a
        // second login.
        Button(LoginScreenLoginAction(vm::loginWithOtp, clientId, otp), Modifier.fillMaxWidth(), enabled = !state.isAuthLoading) {
            Text("Войти")
        }
        TextButton(LoginScreenOpenBot(ctx)) { Text("Получить код в Telegram") }
    }
}

// ---- devices ----

@Composable
fun DeviceManagerLabels() = Text("Ваши устройства", color = Muted, fontSize = 13.sp)

@Composable
fun DeviceManagerFooter() = Spacer(Modifier.height(24.dp))

@Composable
internal fun DeviceRow(device: DeviceInfo, onRemove: () -> Unit, onRename: (String) -> Unit = DeviceRowNoOp) {
    // Keyed on device.label, so when the label changes upstream, for example after a rename, the
    // edit box resets to the new label. Otherwise local edits are kept.
    var name by remember(device.label) { mutableStateOf(device.label) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(if (device.isCurrent) "Это устройство" else "Устройство") },
        )
        Text(device.createdAt, color = Muted, fontSize = 12.sp)
        Row {
            // Enabled only for a changed, non-blank name. With the label "Phone", typing "Phone"
            // or "  " leaves the button disabled.
            TextButton(onClick = { onRename(name) }, enabled = name.isNotBlank() && name != device.label) { Text("Переименовать") }
            TextButton(onClick = onRemove) { Text("Отключить") }
        }
    }
}

@Composable
internal fun DeviceManagerScreen(
    state: MainUiState,
    onRemove: (String) -> Unit,
    onBack: () -> Unit,
    onRename: (String, String) -> Unit = DeviceManagerScreenNoOp,
) {
    ScreenColumn("Устройства", onBack) {
        // The loading text and the error sit above the list, which is still drawn with whatever
        // devices the state holds.
        if (state.isAuthLoading) Text("Загрузка…", color = Muted)
        state.errorMessage?.let { ErrorText(it) }
        // The line shows only when devices are hidden; a count of 0 draws nothing.
        if (state.hiddenDevicesCount > 0) Text("Скрыто устройств: ${state.hiddenDevicesCount}", color = Muted)
        LazyColumn(content = DeviceListBuilder(state.devices, onRemove, onRename))
    }
}

// ---- split tunnelling ----

/** Saves the selection and mode; split tunnelling is on while any app is selected. */
internal fun persistSplitTunneling(
    onSave: (SettingsState) -> Unit,
    enabledPackages: MutableState<Set<String>>,
    settings: SettingsState,
    mode: MutableState<String>,
) = onSave(
    settings.copy(
        splitTunneling = enabledPackages.value.isNotEmpty(),
        bypassApps = enabledPackages.value.joinToString(","),
        splitMode = mode.value,
    )
)

@Composable
internal fun AppToggleRow(entry: AppEntry, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String? = null) {
    val ctx = LocalContext.current
    // Keyed on packageName. The value is null until loaded, and the 32 dp spacer at 1005 keeps the
    // labels aligned in the meantime.
    val icon = remember(entry.packageName) { mutableStateOf<ImageBitmap?>(null) }
    // The icon loads off the main thread and reloads when the row shows another package. The load
    // is cancelled if the row leaves composition.
    LaunchedEffect(entry.packageName) { withContext(Dispatchers.IO) { AppToggleRowIconLoader(ctx, entry, icon).load() } }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        icon.value?.let { Image(it, null, Modifier.size(32.dp)) } ?: Spacer(Modifier.size(32.dp))
        Text(entry.label, color = Color.White, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
        if (tag != null) Text(tag, color = Lime, fontSize = 11.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
internal fun SplitTunnelingScreen(settings: SettingsState, onSave: (SettingsState) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Parsing drops blank parts but does not trim: "a,, b," gives {"a", " b"}, and an empty string
    // gives an empty set.
    val enabledPackages = remember { mutableStateOf(settings.bypassApps.split(",").filter(String::isNotBlank).toSet()) }
    // All of this state is remembered without a key, so a new settings value passed in is not
    // re-read while the screen stays composed.
    val mode = remember { mutableStateOf(settings.splitMode) }
    val searchQuery = remember { mutableStateOf("") }
    val appList = remember { mutableStateOf(emptyList<AppEntry>()) }
    val isLoading = remember { mutableStateOf(true) }
    // Keyed on Unit, so the app list loads once per visit, on the IO dispatcher, with the local
    // state handed to the loader.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { SplitTunnelingLoadApps(ctx, enabledPackages, settings, mode, appList, isLoading)(this) }
    }
    ScreenColumn("Раздельное туннелирование", onBack) {
        // Two mode choices; the selected one is drawn as a filled Button and the other as
        // outlined.
        for ((id, label) in listOf("block" to "Все, кроме выбранных", "allow" to "Только выбранные")) {
            val onClick = SplitTunnelingSaveAction(id, mode, onSave, enabledPackages, settings)
            if (mode.value == id) Button(onClick, Modifier.fillMaxWidth()) { Text(label) }
            else OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(label) }
        }
        OutlinedTextField(
            searchQuery.value, SplitTunnelingSearchChange(searchQuery), Modifier.fillMaxWidth(),
            label = { Text("Поиск") }, singleLine = true,
        )
        // The loading text shows above the list, which still draws whatever appList holds so far.
        if (isLoading.value) Text("Загрузка…", color = Muted)
        // Case-insensitive label match, recomputed on each recomposition. An empty query matches
        // every app, because contains("") is always true.
        val filtered = appList.value.filter { it.label.contains(searchQuery.value, ignoreCase = true) }
        LazyColumn(content = SplitTunnelingListContent(filtered, searchQuery, enabledPackages, onSave, settings, mode))
    }
}
