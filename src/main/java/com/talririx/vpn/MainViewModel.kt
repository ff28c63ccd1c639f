/*
 * Runs the main screen of a VPN client. It keeps one immutable MainUiState snapshot in a StateFlow
 * and rewrites it with copy-updates from three sources: user actions, the VpnController status
 * stream, and repository calls run on the IO dispatcher. Connecting tries three paths in order: a
 * paid session, then a resumable trial window, then a fresh config request. Four optional jobs
 * keep time-based state: the trial countdown, the access-until watcher, the grace countdown and
 * the payment poll. Each starter cancels its previous job before launching a new one. The flags
 * connectFlowActive and lastFailWas403 are shared by connect, the status collector and the trial
 * countdown, and decide whether expiry or failure stops the tunnel or triggers a reconnect.
 */
package com.talririx.vpn

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.talririx.vpn.data.ApiException
import com.talririx.vpn.data.AppRepository
import com.talririx.vpn.data.DeviceSession
import com.talririx.vpn.data.DevicesState
import com.talririx.vpn.data.SessionStatus
import com.talririx.vpn.data.SettingsState
import com.talririx.vpn.data.TrialResult
import com.talririx.vpn.data.VpnRuntimeConfig
import com.talririx.vpn.vpn.VpnController
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built through the companion factory with the application context, one AppRepository and one
 * VpnController, all owned for the life of this view model.
 */
class MainViewModel(
    private val context: Context,
    internal val repository: AppRepository,
    val vpnController: VpnController,
) : ViewModel() {
    /**
     * Nearly all writes use update { copy(...) }, which retries on conflict, so coroutines running
     * at the same time on viewModelScope do not drop each other's field changes; logout is the one
     * place that replaces the whole value.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Watches the wall-clock end of a session obtained through the config path. It is cancelled
     * before each new config connect and whenever the controller reports Disconnected or Failed.
     */
    internal var accessUntilJob: Job? = null
    internal var trialCountdownJob: Job? = null
    internal var graceCountdownJob: Job? = null
    internal var fastStatusPollJob: Job? = null
    /**
     * True from the moment a connect path hands a config to the controller until the controller
     * reports Connected, Disconnected or Failed, or permission is denied. While it is true, an
     * expiring trial countdown exits without stopping anything or clearing trial state.
     */
    internal var connectFlowActive: Boolean = false
    /**
     * Set from the error classification of the latest config connect and reset to false before
     * each attempt. A Failed status that follows Connected starts an auto-reconnect only while
     * this is false.
     */
    internal var lastFailWas403: Boolean = false
    /**
     * Together with a non-empty plan list, this lets loadPlans skip repeat network loads; it is
     * reset to false on failure so the next call retries.
     */
    internal var plansLoaded: Boolean = false

    init {
        // Seeded synchronously from locally stored flags, so the first state observers see already
        // reflects terms acceptance and cached premium before any network refresh finishes.
        _uiState.update {
            it.copy(
                isTermsAccepted = repository.isTermsAccepted(),
                isPremium = repository.isCachedPremium(),
            )
        }
        // The blocks launched below run as separate coroutines, so their completion order is not
        // fixed by the order they are written in.
        viewModelScope.launch {
            vpnController.status.collect { status ->
                val previous = uiState.value.status
                _uiState.update { it.copy(status = status) }
                when (status) {
                    "Connected" -> {
                        connectFlowActive = false
                        _uiState.update { it.copy(connectionStage = ConnectionStage.IDLE) }
                        // A successful connection pulls fresh session details such as
                        // access-until, premium flag and detail text from the repository.
                        refreshStatus()
                    }
                    "Disconnected", "Failed" -> {
                        connectFlowActive = false
                        _uiState.update { it.copy(connectionStage = ConnectionStage.IDLE) }
                        // Ends the access-until watcher whenever the tunnel goes down. The watcher
                        // clears its own field before it stops the tunnel, so this line does not
                        // cancel it in that case.
                        accessUntilJob?.cancel()
                        // A live tunnel that died (not a refused connect) is brought back up.
                        if (status == "Failed" && previous == "Connected" && !lastFailWas403) {
                            // Launched as a separate coroutine so the collector keeps receiving
                            // controller statuses while the reconnect runs.
                            viewModelScope.launch { AutoReconnect(this@MainViewModel).run() }
                        }
                    }
                }
            }
        }
        viewModelScope.launch {
            // The registration result is ignored here; retryDeviceRegistration runs the same call
            // again with a loading indicator.
            withContext(Dispatchers.IO) { repository.registerDeviceFully() }
        }
        viewModelScope.launch {
            // Восстанавливаем таймер trial, если окно ещё открыто
            val accessUntilMs = withContext(Dispatchers.IO) { repository.getTrialAccessUntilMs() }
            // Only a deadline still in the future restarts the countdown. An expired or absent
            // window (zero or past) leaves trial state untouched at startup.
            if (accessUntilMs > System.currentTimeMillis()) {
                startTrialCountdown(accessUntilMs)
            }
        }
        viewModelScope.launch { loadSettings() }
        viewModelScope.launch { collectTraffic() }
        viewModelScope.launch {
            // A null session leaves the cached premium flag from the initial seed in place.
            val session = withContext(Dispatchers.IO) { repository.refreshSession() }
            if (session != null) {
                _uiState.update {
                    it.copy(
                        accessUntilUnixMs = session.accessUntil,
                        isPremium = session.isPremium,
                    )
                }
            }
        }
        loadPlans()
    }

    override fun onCleared() {
        // The controller is released together with the view model; the jobs on viewModelScope are
        // cancelled by the framework at the same point.
        vpnController.close()
    }

    fun acceptTerms() {
        // Persisted before the UI flag flips, so a restart after this call starts with terms
        // already accepted.
        repository.setTermsAccepted()
        _uiState.update { it.copy(isTermsAccepted = true) }
    }

    fun retryDeviceRegistration() {
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthLoading = true) }
            val ok = withContext(Dispatchers.IO) { repository.registerDeviceFully() }
            // The sign-in modal is hidden only when registration succeeds; on failure it stays as
            // it was and only the spinner stops.
            if (ok) {
                _uiState.update { it.copy(isAuthLoading = false, showNoIdModal = false) }
            } else {
                _uiState.update { it.copy(isAuthLoading = false) }
            }
        }
    }

    fun dismissNoIdModal() {
        _uiState.update { it.copy(showNoIdModal = false) }
    }

    /**
     * Клиент явно запрашивает trial.
     */
    fun requestTrialAccess() {
        viewModelScope.launch {
            // The trial banner is shown as soon as the request starts, whatever the outcome.
            _uiState.update { it.copy(isAuthLoading = true, showTrialBanner = true) }
            val result = withContext(Dispatchers.IO) {
                // Any exception is turned into Unavailable carrying its message, so the when below
                // always gets a result to classify.
                runCatching { repository.requestTrialAccess() }.getOrElse { TrialResult.Unavailable(it.message.orEmpty()) }
            }
            if (result is TrialResult.Success) {
                // The session is saved with session id 0. A trial-specific session id, when there
                // is one, is stored separately through saveTrialSessionId in connect.
                repository.saveSession(
                    clientId = repository.getClientId(),
                    telegramId = repository.getTelegramId(),
                    sessionId = 0L,
                    accessUntilMs = result.accessUntilMs,
                    isAnonymous = false,
                )
                startTrialCountdown(result.accessUntilMs)
            }
            // Persisted for every outcome, failures included, together with the current block and
            // device-limit flags and the remaining trial seconds.
            repository.persistIntegrityResult(
                isBlocked = uiState.value.isAccountBlocked,
                hasDeviceLimitExceeded = uiState.value.hasDeviceLimitExceeded,
                trialState = result,
                trialSecondsLeft = uiState.value.trialSecondsLeft,
            )
            // An empty string means no error for the UI. AlreadyUsed gets its own message, and
            // every other non-success result shares one generic text.
            val trialError = when (result) {
                is TrialResult.Success -> ""
                is TrialResult.AlreadyUsed -> "Тестовый период уже использован"
                else -> "Тестовый период недоступен"
            }
            _uiState.update { it.copy(isAuthLoading = false, trialError = trialError) }
        }
    }

    internal fun startTrialCountdown(accessUntilMs: Long) {
        trialCountdownJob?.cancel()
        // coerceAtLeast(0) gives a past deadline 0 instead of a negative count. For example,
        // 125_500 ms remaining becomes 125 seconds.
        val left = ((accessUntilMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0).toInt()
        Log.i(
            "MainViewModel",
            "trial_restore_now_ms=${System.currentTimeMillis()} access_until_ms=$accessUntilMs remaining_ms=${accessUntilMs - System.currentTimeMillis()}",
        )
        _uiState.update { it.copy(trialSecondsLeft = left) }
        // The loop ticks once a second until the deadline. With 125 s left it shows 2:05, and
        // padStart keeps 65 s as 1:05 rather than 1:5.
        trialCountdownJob = viewModelScope.launch {
            while (true) {
                val now = System.currentTimeMillis()
                if (now >= accessUntilMs) break
                // Integer division truncates, so 999 ms remaining shows as 0 seconds while the
                // loop still runs until the deadline is actually reached.
                val secsLeft = ((accessUntilMs - now) / 1000).toInt()
                val mins = secsLeft / 60
                val secs = secsLeft % 60
                _uiState.update {
                    it.copy(
                        trialSecondsLeft = secsLeft,
                        statusDetail = "ТЕСТОВЫЙ ПЕРИОД ${mins}:${secs.toString().padStart(2, '0')}",
                    )
                }
                delay(1_000)
            }
            // If a connect is in flight when the window closes, expiry handling is skipped
            // entirely and the job simply ends.
            if (connectFlowActive) return@launch

            val currentStatus = uiState.value.status
            val currentStage = uiState.value.connectionStage
            // The trial counts as expired during a connect when the status is Connecting or any
            // connection stage other than IDLE is set. In that case the tunnel is not stopped and
            // only the texts differ.
            val expiredDuringConnect = currentStatus == "Connecting" || currentStage != ConnectionStage.IDLE
            if (!expiredDuringConnect) {
                vpnController.stop()
            }
            // The premium cache and stored trial state are cleared in both cases, so a later
            // connect will not take the trial-resume path.
            repository.setCachedPremium(false)
            repository.clearTrialState()
            val statusText = if (expiredDuringConnect) "Подключение не завершено" else "Тестовый период истёк"
            val hint = if (expiredDuringConnect) "Тестовый период истёк во время подключения" else "Период завершён — оформи тариф"
            repository.persistIntegrityResult(
                isBlocked = uiState.value.isAccountBlocked,
                hasDeviceLimitExceeded = uiState.value.hasDeviceLimitExceeded,
                trialState = TrialResult.Expired,
                trialSecondsLeft = 0,
            )
            // Besides the expiry texts, this also unselects the tier, resets the server label to
            // its default, and drops the limit modal and access deadline.
            _uiState.update {
                it.copy(
                    showTrialBanner = true,
                    showLimitModal = false,
                    isTrialExpired = true,
                    trialSecondsLeft = 0,
                    isTierSelected = false,
                    status = statusText,
                    connectionStage = ConnectionStage.IDLE,
                    statusDetail = hint,
                    server = "Выбран `Talririx Авто`",
                    accessUntilUnixMs = 0L,
                )
            }
        }
    }

    fun dismissLimitModal() {
        _uiState.update { it.copy(showLimitModal = false) }
    }

    fun openMenu() {
        _uiState.update { it.copy(menuOpen = true) }
    }

    fun closeMenu() {
        _uiState.update { it.copy(menuOpen = false) }
    }

    fun onVpnPermissionGranted() {
        // The controller takes over from here; the resulting statuses reach the UI through the
        // collector in init.
        vpnController.onPermissionGranted()
    }

    fun onVpnPermissionDenied() {
        // Cleared here and the status is set directly, so the UI leaves Connecting without waiting
        // for a controller emission.
        connectFlowActive = false
        vpnController.onPermissionDenied()
        _uiState.update { it.copy(status = "Disconnected", connectionStage = ConnectionStage.IDLE) }
    }

    fun openScreen(screen: String) {
        _uiState.update { it.copy(screen = screen) }
    }

    fun updateSettings(settings: SettingsState) {
        // The UI reflects the change at once; saving to storage follows on the IO dispatcher.
        _uiState.update { it.copy(settings = settings) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.saveSettings(settings)
            }
        }
    }

    fun toggleConnection() {
        viewModelScope.launch {
            val state = uiState.value
            // Reconnecting counts as connected, so a tap during a reconnect disconnects instead of
            // starting a second connect.
            val isConnected = state.status == "Connected" || state.status == "Reconnecting"
            if (isConnected) {
                // A running trial countdown marks a trial session, which disconnects straight away
                // with no server grace call.
                if (state.trialSecondsLeft > 0) {
                    // Trial-сессия: стопаем VPN, не ждём grace
                    try { vpnController.stop() } catch (_: Throwable) {}
                    _uiState.update { it.copy(status = "Disconnected", connectionStage = ConnectionStage.IDLE, accessUntilUnixMs = 0L) }
                    return@launch
                }
                // Checking is shown while the server call runs. The grace must be recorded before
                // the tunnel stops, and stopping the tunnel then produces Disconnected.
                _uiState.update { it.copy(status = "Checking") }
                // Сначала фиксируем grace на сервере, только потом останавливаем туннель
                val sid = withContext(Dispatchers.IO) { repository.getSessionId() }
                // Without a stored session id (0 or less) no grace is requested, graceSecs stays 0
                // and no grace countdown starts.
                val graceSecs = if (sid > 0) withContext(Dispatchers.IO) { repository.beginGrace(sid, "user") } else 0
                try { vpnController.stop() } catch (_: Throwable) {}
                _uiState.update { it.copy(status = "Disconnected", connectionStage = ConnectionStage.IDLE, accessUntilUnixMs = 0L) }
                if (graceSecs > 0) startGraceCountdown(graceSecs)
                return@launch
            }
            // Tapping while Connecting cancels the attempt by stopping the controller.
            if (state.status == "Connecting") {
                try { vpnController.stop() } catch (_: Throwable) {}
                _uiState.update { it.copy(status = "Disconnected", connectionStage = ConnectionStage.IDLE, accessUntilUnixMs = 0L) }
                return@launch
            }
            connect()
        }
    }

    internal suspend fun connect() {
        // 1. активная paid-сессия важнее trial
        val paidSession = withContext(Dispatchers.IO) { repository.resolvePaidSessionForConnect() }
        // When a paid session exists, the trial branch is skipped and control falls through to the
        // config request below, after any leftover trial has been torn down.
        if (paidSession != null) {
            val staleTrialId = withContext(Dispatchers.IO) { repository.getTrialSessionId() }
            if (staleTrialId > 0) {
                Log.i("MainViewModel", "paid_connect_priority_over_trial")
                // Stops the trial session on the server and clears its local state, so the
                // countdown cannot later expire and stop the paid tunnel.
                withContext(Dispatchers.IO) { repository.stopTrialSession(repository.getTrialSessionId()); repository.clearTrialState() }
                trialCountdownJob?.cancel()
                trialCountdownJob = null
                _uiState.update { it.copy(trialSecondsLeft = 0) }
            }
        } else {
            // 2. открытое trial-окно: возобновляем trial-сессию вместо /config
            val trialWindowOpen = withContext(Dispatchers.IO) { repository.isTrialCurrentlyValid() }
            // Resuming a trial never reaches the config path. Every branch inside this block
            // returns once the resume attempt has been handled.
            if (trialWindowOpen) {
                val sessionId = withContext(Dispatchers.IO) { repository.getTrialSessionId() }
                if (sessionId <= 0) {
                    Log.i("MainViewModel", "trial_reconnect: window open but sid=0 — trying resumeTrialSession(0)")
                    _uiState.update { it.copy(connectBusy = true) }
                    // Any exception becomes null here and is treated the same as a non-success
                    // result.
                    val fallbackResult = runCatching {
                        withContext(Dispatchers.IO) { repository.resumeTrialSession(0) }
                    }.getOrNull()
                    _uiState.update { it.copy(connectBusy = false) }
                    val success = fallbackResult as? TrialResult.Success
                    val config = success?.config
                    // Both a Success result and a non-null config are needed to start the tunnel;
                    // anything else asks for a fresh trial.
                    if (success == null || config == null) {
                        Log.i("MainViewModel", "trial_reconnect: resume(0) failed=$fallbackResult — dispatching requestTrialAccess")
                        // requestTrialAccess launches its own coroutine and returns at once. It
                        // records access and starts the countdown but does not start the tunnel.
                        requestTrialAccess()
                        return
                    }
                    // Only a positive server-issued session id is stored, so the next connect can
                    // resume it directly.
                    if (success.sessionId > 0) {
                        withContext(Dispatchers.IO) { repository.saveTrialSessionId(success.sessionId) }
                    }
                    lastFailWas403 = false
                    connectFlowActive = true
                    _uiState.update { it.copy(status = "Connecting", server = config.server, connectionStage = ConnectionStage.STARTING_TUNNEL) }
                    vpnController.start(config)
                    // An already running countdown is kept as it is, which avoids resetting its
                    // displayed time.
                    if (trialCountdownJob?.isActive != true) startTrialCountdown(success.accessUntilMs)
                    return
                }
                Log.i(
                    "MainViewModel",
                    "trial_reconnect: /trial/resume sid=$sessionId stored_access_until_ms=${repository.getTrialAccessUntilMs()}",
                )
                _uiState.update { it.copy(connectBusy = true) }
                // Exceptions from the resume call are logged and swallowed, so connectBusy is
                // still cleared below.
                runCatching {
                    withContext(Dispatchers.IO) { repository.resumeTrialSession(sessionId) }
                }.onSuccess { result ->
                    if (result is TrialResult.Success) {
                        val config = result.config
                        if (config != null) {
                            lastFailWas403 = false
                            connectFlowActive = true
                            _uiState.update { it.copy(status = "Connecting", server = config.server, connectionStage = ConnectionStage.STARTING_TUNNEL) }
                            vpnController.start(config)
                            // Уже идущий countdown не пересоздаём
                            if (trialCountdownJob?.isActive != true) startTrialCountdown(result.accessUntilMs)
                        }
                    } else {
                        // Validity is checked again after the failed resume. Only when the window
                        // has really closed are the server session stopped and local trial state
                        // cleared; otherwise they stay for another try.
                        val trialStillValid = withContext(Dispatchers.IO) { repository.isTrialCurrentlyValid() }
                        Log.w("MainViewModel", "trial_reconnect: resume failed=$result trialStillValid=$trialStillValid")
                        if (!trialStillValid) {
                            withContext(Dispatchers.IO) { repository.stopTrialSession(repository.getTrialSessionId()); repository.clearTrialState() }
                            trialCountdownJob?.cancel()
                            trialCountdownJob = null
                            _uiState.update { it.copy(trialSecondsLeft = 0) }
                        }
                    }
                }.onFailure { error ->
                    Log.w("MainViewModel", "trial_reconnect: error ${error.message}")
                }
                _uiState.update { it.copy(connectBusy = false) }
                return
            }
        }

        // 3. обычный connect через /config
        val guardSession: DeviceSession? = withContext(Dispatchers.IO) { repository.getDeviceSessionOrNull() }
        // Without a device session no connect is attempted. The sign-in modal opens with all OTP
        // progress reset, and the status is left unchanged.
        if (guardSession == null) {
            _uiState.update {
                it.copy(
                    showNoIdModal = true,
                    otpRequested = false,
                    otpVerifying = false,
                    otpCooldownSeconds = 0,
                    otpFailed = false,
                )
            }
            return
        }
        lastFailWas403 = false
        // Any watcher from an earlier session is cancelled before the new deadline is known.
        accessUntilJob?.cancel()
        connectFlowActive = true
        // CHECKING_ACCESS is set and then replaced by REQUESTING_CONFIG on the very next line.
        _uiState.update { it.copy(status = "Connecting", connectBusy = true, connectionStage = ConnectionStage.CHECKING_ACCESS) }
        try {
            _uiState.update { it.copy(connectionStage = ConnectionStage.REQUESTING_CONFIG) }
            val vpnConfig: VpnRuntimeConfig = withContext(Dispatchers.IO) { connectConfig(guardSession) }
            withContext(Dispatchers.IO) {
                // A non-numeric session id from the config is stored as 0, which later makes
                // toggleConnection and the access watcher skip the grace request.
                repository.saveSession(guardSession.clientId, repository.getTelegramId(), vpnConfig.sessionId.toLongOrNull() ?: 0L, vpnConfig.accessUntil, false)
            }
            _uiState.update { it.copy(server = vpnConfig.server, connectionStage = ConnectionStage.STARTING_TUNNEL) }
            vpnController.start(vpnConfig)
            // An accessUntil of 0 means no deadline, so no watcher is started.
            if (vpnConfig.accessUntil > 0L) startAccessUntilTimer(vpnConfig.accessUntil)
        } catch (error: Throwable) {
            connectFlowActive = false
            _uiState.update { it.copy(connectionStage = ConnectionStage.IDLE) }
            val apiError = error as? ApiException
            val apiDetail = apiError?.detail.orEmpty().lowercase(Locale.ROOT)
            val emsg = error.message.orEmpty()
            // A 403 is detected from the HTTP code or from the message text, so errors that are
            // not ApiException can also count.
            val is403 = apiError?.httpCode == 403 || emsg.contains("403") || emsg.contains("Доступ запрещён")
            lastFailWas403 = is403
            if (apiDetail.contains("device_limit_exceeded") || emsg.contains("device_limit_exceeded")) {
                // The device limit is taken from the first digit run in the lowercased detail,
                // then from the text after the last colon in the message. A message
                // "device_limit_exceeded: 2" gives 2, and text with no number gives 1.
                val allowed = Regex("\\d+").find(apiDetail)?.value
                    ?: emsg.substringAfterLast(":").trim()
                val allowedInt = allowed.toIntOrNull() ?: 1
                _uiState.update {
                    it.copy(
                        status = "Disconnected",
                        showDeviceLimitModal = true,
                        deviceLimitMax = allowedInt,
                    )
                }
            } else if (apiDetail.contains("abuse_detected") || emsg.contains("abuse_detected")) {
                _uiState.update { it.copy(status = "Disconnected", showSoftBlockModal = true) }
            } else if (apiDetail.contains("device_not_registered")) {
                // Устройство не привязано → просим войти через Telegram
                Log.i("MainViewModel", "connect_error: device_not_registered → re-login")
                _uiState.update {
                    it.copy(
                        status = "Disconnected",
                        showNoIdModal = true,
                        errorMessage = "Устройство не привязано. Войдите через Telegram, чтобы добавить это устройство к профилю.",
                        otpRequested = false,
                        otpVerifying = false,
                        otpCooldownSeconds = 0,
                        otpFailed = false,
                    )
                }
            } else if (apiDetail.contains("device_inactive")) {
                _uiState.update {
                    it.copy(
                        status = "Disconnected",
                        showNoIdModal = true,
                        errorMessage = "Это устройство отключено. Включите его в профиле или войдите заново.",
                        otpRequested = false,
                        otpVerifying = false,
                        otpCooldownSeconds = 0,
                        otpFailed = false,
                    )
                }
            } else if (apiDetail.contains("phone_required")) {
                _uiState.update {
                    it.copy(
                        status = "Disconnected",
                        showNoIdModal = true,
                        errorMessage = "Подтвердите номер в Telegram.",
                        otpRequested = false,
                        otpVerifying = false,
                        otpCooldownSeconds = 0,
                        otpFailed = false,
                    )
                }
            } else if (apiDetail.contains("subscription_expired") || apiDetail.contains("no_access") || apiDetail.contains("no active subscription") || emsg.contains("No active")) {
                // Подписки нет: сбрасываем локальный кеш и показываем модалку подписки
                repository.setCachedPremium(false)
                _uiState.update {
                    it.copy(status = "Disconnected", showSubscriptionModal = true)
                }
            } else if (is403) {
                // 403 без известного detail — тихо Disconnected, модалку подписки не трогаем
                Log.w("MainViewModel", "connect_error: unknown 403 detail='$apiDetail'")
                // Only the UI status is set. The controller status is untouched, so this branch
                // and the Failed one below do not trigger the auto-reconnect in init.
                _uiState.update { it.copy(status = "Disconnected") }
            } else {
                // Прочие ошибки (сеть, 5xx) — Failed
                _uiState.update { it.copy(status = "Failed") }
            }
        }
        // connectBusy is cleared after both success and handled failure of the config path.
        _uiState.update { it.copy(connectBusy = false) }
    }

    internal fun startAccessUntilTimer(accessUntilMs: Long) {
        accessUntilJob?.cancel()
        accessUntilJob = viewModelScope.launch {
            // Checks once a second until the deadline passes, ending early if the UI shows Failed.
            while (isActive) {
                val state = uiState.value
                if (state.status == "Failed") return@launch
                if (System.currentTimeMillis() < accessUntilMs) {
                    delay(1_000)
                    continue
                }
                val sid = withContext(Dispatchers.IO) { repository.getSessionId() }
                // The "Disconnected" this stop reports must not cancel this job before grace begins.
                accessUntilJob = null
                try { vpnController.stop() } catch (_: Throwable) {}
                // With a stored session id, the tunnel is stopped first and a server grace is then
                // requested; a positive grace hands control to the grace countdown.
                if (sid > 0) {
                    _uiState.update { it.copy(status = "Checking") }
                    val graceSecs = withContext(Dispatchers.IO) { repository.beginGrace(sid, "user") }
                    if (graceSecs > 0) {
                        startGraceCountdown(graceSecs)
                        return@launch
                    }
                }
                // When there is no session id or the server grants no grace, the session ends as
                // Failed with no deadline.
                _uiState.update { it.copy(status = "Failed", accessUntilUnixMs = 0L) }
                return@launch
            }
        }
    }

    // Запускается, когда grace уже стартовал на сервере
    internal fun startGraceCountdown(totalSeconds: Int) {
        graceCountdownJob?.cancel()
        // The full grace length is shown at once, before the first 30-second tick.
        _uiState.update { it.copy(graceSecondsLeft = totalSeconds) }
        graceCountdownJob = viewModelScope.launch {
            var secondsLeft = totalSeconds
            // Ticks every 30 seconds. For 90 s the display goes 60 (GRACE 1m), then 30 (GRACE 0m),
            // then 0. For 100 s it goes 70, 40, 10, then -20, which the expiry update overwrites
            // with 0.
            while (secondsLeft > 0 && isActive) {
                delay(30_000)
                // A reconnect ends the countdown and keeps the last grace value shown.
                if (!isActive || uiState.value.status.equals("Connected", ignoreCase = true)) break
                secondsLeft -= 30
                val minLeft = (secondsLeft / 60).coerceAtLeast(0)
                _uiState.update { it.copy(graceSecondsLeft = secondsLeft, statusDetail = "GRACE ${minLeft}m") }
                // At expiry the premium cache is cleared and the status becomes Grace, with no
                // access deadline.
                if (secondsLeft <= 0) {
                    repository.setCachedPremium(false)
                    _uiState.update { it.copy(status = "Grace", accessUntilUnixMs = 0L, graceSecondsLeft = 0) }
                }
            }
        }
    }

    fun refreshStatus() {
        viewModelScope.launch {
            // Server session data wins. When it is present, only access, premium and detail are
            // updated and the status stays as the controller last reported it.
            val session = withContext(Dispatchers.IO) { repository.refreshSession() }
            if (session != null) {
                _uiState.update {
                    it.copy(
                        accessUntilUnixMs = session.accessUntil,
                        isPremium = session.isPremium,
                        statusDetail = session.detail,
                    )
                }
                return@launch
            }

            // While a trial is counting down, the locally stored session status is not used to
            // override the UI.
            if (uiState.value.trialSecondsLeft > 0) return@launch

            val statusEnum = withContext(Dispatchers.IO) { repository.getSession() }.status
            // Maps every local session status to the string form the UI uses; REQUESTING_CONFIG is
            // shown as Connecting.
            val status = when (statusEnum) {
                SessionStatus.ACTIVE -> "Connected"
                SessionStatus.DISCONNECTED -> "Disconnected"
                SessionStatus.FAILED -> "Failed"
                SessionStatus.CHECKING -> "Checking"
                SessionStatus.REQUESTING_CONFIG -> "Connecting"
            }
            if (status == "Connected") {
                val accessUntil = withContext(Dispatchers.IO) { repository.getAccessUntilMs() }
                val accessUntilMs = if (accessUntil > 0) accessUntil else 0L
                // Проверяем, не истёк ли accessUntil (сессия закрыта, но статус ещё ACTIVE)
                val notExpired = accessUntilMs <= 0 || accessUntilMs > System.currentTimeMillis()
                if (notExpired) {
                    _uiState.update { it.copy(accessUntilUnixMs = accessUntilMs, status = status) }
                } else {
                    // Сессия истекла локально — очищаем premium и показываем "Disconnected"
                    repository.setCachedPremium(false)
                    _uiState.update { it.copy(accessUntilUnixMs = 0L, status = "Disconnected") }
                }
            } else {
                _uiState.update { it.copy(status = status) }
            }
        }
    }

    fun dismissDeviceLimitModal() {
        _uiState.update { it.copy(showDeviceLimitModal = false) }
    }

    fun dismissSoftBlockModal() {
        _uiState.update { it.copy(showSoftBlockModal = false) }
    }

    fun openDeviceManager() {
        viewModelScope.launch {
            // Switches to the devices screen first, so the spinner shows there while the list
            // loads.
            _uiState.update { it.copy(screen = "devices", isAuthLoading = true) }
            val state = withContext(Dispatchers.IO) { repository.loadDevices() }
            _uiState.update {
                if (state is DevicesState.Success) {
                    it.copy(
                        devices = state.devices,
                        hiddenDevicesCount = state.hiddenCount,
                        isAuthLoading = false,
                        errorMessage = null,
                    )
                } else {
                    it.copy(isAuthLoading = false, errorMessage = "Не удалось загрузить устройства")
                }
            }
        }
    }

    fun loadDevices() {
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthLoading = true) }
            val result = withContext(Dispatchers.IO) { repository.loadDevices() }
            // Only Success and Error outcomes are applied to the state.
            when (result) {
                is DevicesState.Success -> _uiState.update {
                    it.copy(
                        devices = result.devices,
                        isAuthLoading = false,
                        hiddenDevicesCount = result.hiddenCount,
                    )
                }
                is DevicesState.Error -> _uiState.update {
                    it.copy(isAuthLoading = false, errorMessage = result.message)
                }
                else -> {}
            }
        }
    }

    fun removeDevice(targetDeviceId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthLoading = true, errorMessage = null) }
            // The device is removed under the current client id; on success the list is reloaded,
            // and the reload clears the loading flag.
            val ok = withContext(Dispatchers.IO) { repository.removeDevice(repository.getClientId(), targetDeviceId) }
            if (ok) {
                loadDevices()
            } else {
                _uiState.update {
                    it.copy(
                        isAuthLoading = false,
                        errorMessage = "Не удалось отключить устройство. Попробуйте ещё раз.",
                    )
                }
            }
        }
    }

    fun loginWithOtp(clientId: String, otp: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthLoading = true, errorMessage = null) }
            // runCatching keeps the login failure as a value, so its message can be shown; that
            // message may be null.
            val login = withContext(Dispatchers.IO) { runCatching { repository.loginWithOtp(clientId, otp) } }
            if (login.isSuccess) {
                _uiState.update { it.copy(isAuthLoading = false, showNoIdModal = false) }
                // After a successful login, access and premium are refreshed for the new identity.
                refreshStatus()
            } else {
                Log.w("MainViewModel", "OTP login failed")
                _uiState.update { it.copy(isAuthLoading = false, errorMessage = login.exceptionOrNull()?.message) }
            }
        }
    }

    fun setPendingDeepLink(clientId: String, otp: String) {
        // The deep-link credentials are only held here until the user confirms them in the dialog.
        _uiState.update {
            it.copy(
                pendingDeepLinkClientId = clientId,
                pendingDeepLinkOtp = otp,
                showDeepLinkConfirmDialog = true,
            )
        }
    }

    fun clearPendingDeepLink() {
        _uiState.update {
            it.copy(
                showDeepLinkConfirmDialog = false,
                pendingDeepLinkClientId = "",
                pendingDeepLinkOtp = "",
            )
        }
    }

    fun confirmDeepLinkLogin() {
        // Both values are read before clearPendingDeepLink blanks them.
        val clientId = uiState.value.pendingDeepLinkClientId
        val otp = uiState.value.pendingDeepLinkOtp
        clearPendingDeepLink()
        loginWithOtp(clientId, otp)
    }

    fun renameDevice(targetDeviceId: String, label: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthLoading = true, errorMessage = null) }
            // Renames under the current client id, using the same reload-or-error pattern as
            // removeDevice.
            val ok = withContext(Dispatchers.IO) { repository.renameDevice(repository.getClientId(), targetDeviceId, label) }
            if (ok) {
                loadDevices()
            } else {
                _uiState.update {
                    it.copy(
                        isAuthLoading = false,
                        errorMessage = "Не удалось переименовать устройство.",
                    )
                }
            }
        }
    }

    /**
     * Склеивает хвосты xray.log, t2s.log и crash.log для экрана лога.
     */
    @Throws(IOException::class)
    fun openCrashLog() {
        // Shows at most the last 3000 characters of each file under a labelled header, or "(no
        // file)" if the file is missing. Files are read on the calling thread.
        val files = listOf(
            "xray.log" to "XRAY",
            "t2s.log" to "TUN2SOCKS",
            "crash.log" to "CRASH",
        )
        val out = buildString {
            for ((name, label) in files) {
                val f = File(context.filesDir, name)
                append("========== $label ==========\n")
                if (f.exists()) {
                    append(f.readText().takeLast(3000))
                } else {
                    append("(no file)")
                }
                append("\n")
            }
        }
        _uiState.update { it.copy(screen = "crashlog", crashLog = out) }
    }

    fun clearCrashLog() {
        // Only crash.log is deleted; the other two logs stay. The screen returns to settings.
        File(context.filesDir, "crash.log").delete()
        _uiState.update { it.copy(screen = "settings", crashLog = "") }
    }

    fun showNoIdModal() {
        _uiState.update { it.copy(showNoIdModal = true) }
    }

    fun logout() {
        viewModelScope.launch {
            // 1. Стоп сервиса и таймеров
            listOf(trialCountdownJob, graceCountdownJob, accessUntilJob, fastStatusPollJob).forEach { it?.cancel() }
            try {
                vpnController.stop()
            } catch (error: Throwable) {
                Log.w("MainViewModel", "VpnController.stop() crashed on logout", error)
            }

            // 2. Сброс сессии
            withContext(Dispatchers.IO) { repository.setCachedPremium(false) }
            withContext(Dispatchers.IO) { repository.clearLocalSession() }

            // 3. Сброс UI — только после cleanup
            _uiState.value = MainUiState(isTermsAccepted = repository.isTermsAccepted(), settings = uiState.value.settings)
        }
    }

    fun loadPlans(forceReload: Boolean = false) {
        // A repeat call returns early only after a successful load that produced plans, unless
        // forceReload is set.
        if (!forceReload && plansLoaded && uiState.value.plans.isNotEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(plansLoading = true, plansError = null) }
            val result = withContext(Dispatchers.IO) { runCatching { repository.getMobilePlans() } }
            result
                .onSuccess { plans ->
                    plansLoaded = true
                    // Текущий тариф есть только у активной подписки
                    val subStatus = withContext(Dispatchers.IO) { repository.getSubscriptionStatus() }
                    // A plan name is set only for an active subscription with a non-blank
                    // subscription id; in every other case planName becomes an empty string.
                    val activePlanName = if (subStatus.status == "active" && !subStatus.subscriptionId.isNullOrBlank()) {
                        subStatus.subscriptionId
                    } else null
                    _uiState.update { it.copy(plans = plans, plansLoading = false, planName = activePlanName.orEmpty()) }
                }
                .onFailure { error ->
                    plansLoaded = false
                    _uiState.update {
                        it.copy(plansLoading = false, plansError = error.message ?: "Не удалось загрузить тарифы")
                    }
                }
        }
    }

    /**
     * Быстрый опрос статуса подписки после платежа:
     * каждые 5 сек, до 10 итераций или до is_active=true.
     */
    internal fun startPaymentFastPoll() {
        // Polls every 5 seconds for at most 10 rounds, about 50 seconds in total, and stops early
        // once the subscription is active.
        fastStatusPollJob?.cancel()
        fastStatusPollJob = viewModelScope.launch {
            val clientId = withContext(Dispatchers.IO) { repository.resolveEffectiveClientId() }
            loop@ for (i in 1..10) {
                delay(5_000)
                // A blank client id stops the poll after the first 5-second wait, without any
                // request.
                if (clientId.isBlank()) break
                val result = withContext(Dispatchers.IO) { repository.getSubscriptionStatusForClient(clientId) }
                result.onSuccess { status ->
                    if (status.isActive) {
                        repository.setCachedPremium(true)
                        _uiState.update {
                            it.copy(
                                isPremium = true,
                                showSubscriptionModal = false,
                                planName = status.subscriptionId.orEmpty(),
                            )
                        }
                        break@loop
                    }
                }.onFailure {
                    // Ошибка = ещё не оплачено — продолжаем без показа ошибки
                }
            }
        }
    }

    fun showSubscriptionModal() {
        _uiState.update { it.copy(showSubscriptionModal = true) }
        // Opening the modal also loads plans if they are not already loaded.
        loadPlans()
    }

    fun dismissSubscriptionModal() {
        _uiState.update { it.copy(showSubscriptionModal = false) }
    }

    fun initPayment(provider: String) {
        viewModelScope.launch {
            // Any previous link and error are cleared, so a stale payment URL is not shown during
            // a new request.
            _uiState.update { it.copy(paymentLoading = true, paymentError = null, paymentLink = "") }
            val result = withContext(Dispatchers.IO) {
                runCatching { repository.initPayment(repository.resolveEffectiveClientId(), provider).paymentUrl }
            }
            result
                .onSuccess { url ->
                    if (url != null) {
                        _uiState.update { it.copy(paymentLink = url, paymentLoading = false) }
                        // The fast poll starts only once a URL exists. A null URL gets its own
                        // message, and exceptions pass their message through.
                        startPaymentFastPoll()
                    } else {
                        _uiState.update { it.copy(paymentLoading = false, paymentError = "Не удалось получить URL оплаты") }
                    }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(paymentLoading = false, paymentError = error.message) }
                }
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The application context is used so the view model, repository and controller do
                // not hold an Activity.
                val appContext = context.applicationContext
                // Every created view model gets its own repository and VPN controller instances.
                return MainViewModel(appContext, AppRepository(appContext), VpnController(appContext)) as T
            }
        }
    }
}
