package com.talririx.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.util.Log
import com.talririx.vpn.data.VpnRuntimeConfig
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VpnController(
    private val context: Context
) {
    /**
     * Callback used to show the system VPN permission dialog. The intent comes from
     * [android.net.VpnService.prepare], so the dialog only appears when VPN is not
     * already authorised.
     */
    var requestPermission: ((Intent) -> Unit)? = null

    // Watchdog + network monitor state
    private var lastConfig: VpnRuntimeConfig? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val _status = MutableStateFlow("Disconnected")
    val status: StateFlow<String> = _status.asStateFlow()

    internal val _traffic = MutableStateFlow(TrafficSnapshot())
    val traffic: StateFlow<TrafficSnapshot> = _traffic.asStateFlow()

    // Forward service events to this controller.
    // Check if VPN tunnel is already active on startup (e.g. after app restart while connected)
    init {
        serviceScope.launch {
            // Service events are collected for the whole life of serviceScope; SupervisorJob keeps
            // one failing child from cancelling this collector.
            NexusVpnService.events.collect(VpnEventCollector(this@VpnController))
        }
        // This runs before any start(), so a tunnel surviving an app restart is reported as
        // "Connected" without a new probe.
        checkActiveVpn()
        registerNetworkCallback()
    }

    // Network connectivity callback
    private fun registerNetworkCallback() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val cfg = lastConfig ?: return
                // Auto-reconnect fires only after a config has been stored, the user has not
                // tapped disconnect, and the status is idle or failed, so an ongoing attempt is
                // not restarted.
                if (
                    !userManuallyStopped &&
                    (_status.value == "Disconnected" || _status.value == "Failed")
                ) {
                    Log.i("VpnController", "Network restored, reconnecting...")
                    serviceScope.launch(block = VpnControllerRestartOnNetworkClosure(this@VpnController, cfg))
                }
            }
            override fun onLost(network: Network) {
                Log.i("VpnController", "Network lost")
            }
        }
        networkCallback = cb
        // requestNetwork keeps the callback registered for the controller's lifetime; registration
        // errors are only logged, which disables auto-reconnect without failing construction.
        try { cm.requestNetwork(req, cb) } catch (e: Exception) {
            Log.w("VpnController", "NetworkCallback reg failed: $e")
        }
    }

    // App restart mid-session: if the VPN is already active → set Connected
    private fun checkActiveVpn() {
        if (isOsVpnActive()) _status.value = "Connected"
    }

    // Active = NexusVpnService.isRunning AND vpnTransportPresent (OS has TRANSPORT_VPN)
    fun isOsVpnActive(): Boolean {
        val svc = NexusVpnService.isRunning
        val vpnT = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any network with the VPN transport counts, including one owned by another app, which
            // is why the service's own running flag is also required.
            cm.allNetworks.any { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (_: Exception) { false }
        val result = svc && vpnT
        android.util.Log.i("VpnController", "isOsVpnActive: vendorServiceActive=$svc vpnTransportPresent=$vpnT -> $result")
        return result
    }

    fun start(config: VpnRuntimeConfig) {
        // Clear manual-stop flag on explicit user connect — re-enables auto-reconnect on a new session.
        userManuallyStopped = false
        lastConfig = config
        // prepare returns null when this app already holds VPN consent; otherwise the returned
        // intent must be shown before the service can establish a tunnel.
        val prepareIntent = VpnService.prepare(context)
        if (prepareIntent != null) {
            // VPN not authorised yet — defer until onPermissionGranted() is called.
            // Store the config and fire the system dialog.
            pendingConfig = config
            _status.value = "Connecting"
            requestPermission?.invoke(prepareIntent)
                ?: run { _status.value = "Disconnected" } // no callback wired — cannot recover
            return
        }
        launchWithFailover(config)
    }

    /** Call after the user accepts the VPN system dialog. */
    fun onPermissionGranted() {
        // A grant that arrives with no pending config, for example after a denial or a second
        // grant, cannot start anything and just reports "Disconnected".
        val cfg = pendingConfig ?: run { _status.value = "Disconnected"; return }
        pendingConfig = null
        launchWithFailover(cfg)
    }

    /** Call if the user denies the VPN system dialog. */
    fun onPermissionDenied() {
        pendingConfig = null
        _status.value = "Disconnected"
    }

    // ── Failover ──────────────────────────────────────────────────

    private var failoverQueue: MutableList<VpnRuntimeConfig> = mutableListOf()
    internal var failoverJob: Job? = null
    // Set while a failover's own stop of the service is on its way (its "Disconnected" is not the end).
    @Volatile internal var failoverStopPending = false
    private var pendingConfig: VpnRuntimeConfig? = null

    private fun launchWithFailover(config: VpnRuntimeConfig) {
        failoverJob?.cancel()
        // The queue holds only the fallbacks; the primary config is launched directly and is never
        // re-queued.
        failoverQueue = config.fallbackServers.toMutableList()
        launchService(config)
        startFailoverWatchdog()
    }

    /**
     * Watches status after launchService. After 10 seconds, if status is not Connected,
     * launches the next server in failoverQueue. Repeats until Connected or queue exhausted.
     * Cancelled automatically in stop() and when a new start() is called.
     */
    private fun startFailoverWatchdog() {
        failoverJob?.cancel()
        failoverJob = serviceScope.launch {
            // Ten seconds after each launch, anything other than "Connected" moves to the next
            // fallback; a success published later than this is too late for that attempt.
            delay(CONNECT_TIMEOUT_MS)
            if (_status.value != "Connected") {
                val next = failoverQueue.removeFirstOrNull()
                if (next == null) {
                    Log.e("VpnController", "All servers failed")
                    _status.value = "Disconnected"
                } else {
                    Log.w("VpnController", "Failover → ${next.server}")
                    _status.value = "Connecting"
                    failoverStopPending = true
                    stopServiceSilent()
                    // The 800 ms pause gives the STOP intent time to take effect before the next
                    // START is sent to the same service.
                    delay(800L)
                    launchService(next)
                    // Re-arming cancels the current job first; since that job is the caller, the
                    // cancel only takes effect at its next suspension, and it has none left.
                    startFailoverWatchdog()
                }
            }
        }
    }

    private fun launchService(config: VpnRuntimeConfig) {
        val p = config.payload
        val intent = Intent(context, NexusVpnService::class.java).apply {
            action = NexusVpnService.ACTION_START
            putExtra(NexusVpnService.EXTRA_SESSION_ID,  config.sessionId)
            putExtra(NexusVpnService.EXTRA_SERVER,      config.server)
            putExtra(NexusVpnService.EXTRA_DNS,         config.dnsServer)   // wire DNS to tunnel
            // Missing payload keys become empty strings or fixed defaults rather than nulls; SNI
            // defaults to the server address and port to 443.
            putExtra(NexusVpnService.EXTRA_UUID,        p["uuid"]       as String? ?: "")
            putExtra(NexusVpnService.EXTRA_PUBLIC_KEY,  p["public_key"] as String? ?: "")
            putExtra(NexusVpnService.EXTRA_SHORT_ID,        p["short_id"]    as String? ?: "")
            putExtra(NexusVpnService.EXTRA_SNI,             p["sni"]         as String? ?: config.server)
            putExtra(NexusVpnService.EXTRA_PORT,            p["port"]        as String? ?: "443")
            putExtra(NexusVpnService.EXTRA_FLOW,            p["flow"]        as String? ?: "xtls-rprx-vision")
            putExtra(NexusVpnService.EXTRA_FP,              p["fp"]          as String? ?: "chrome")
            putExtra(NexusVpnService.EXTRA_SPLIT_MODE,      config.splitMode)
            putExtra(NexusVpnService.EXTRA_BYPASS_APPS,     config.bypassApps)
        }
        // Starting a foreground service requires the service to call startForeground soon after,
        // or the platform stops it.
        context.startForegroundService(intent)
        _status.value = "Connecting"
    }

    /** Stop current service without cancelling the failover coroutine. */
    private fun stopServiceSilent() {
        context.startService(
            Intent(context, NexusVpnService::class.java).apply {
                action = NexusVpnService.ACTION_STOP
            }
        )
    }

    // SOCKS5 real-traffic probe.
    // Routes a single GET through the local SOCKS5 listener at 127.0.0.1:10808 with a 5s timeout.
    // Never logs the body content. The probe is the attempt's failoverJob, so a stop or a new attempt cancels it.
    internal fun launchProbeAfterConnect(): Job =
        serviceScope.launch {
            delay(PROBE_DELAY_MS)
            // Guard against stale probe coroutine writing into queue/status after a stop.
            if (lastConfig == null) return@launch
            Log.i("VpnController", "post_connect_validation_start")
            // The blocking HTTP probe runs on the IO dispatcher so the Default pool behind
            // serviceScope is not held for up to two 5s timeouts.
            val ok = withContext(Dispatchers.IO, VpnControllerRunProbeClosure(this@VpnController))
            if (ok) {
                Log.i("VpnController", "dataplane_validation_success")
                _status.value = "Connected"
                Log.i("VpnController", "connected_published_after_dataplane")
            } else {
                Log.w("VpnController", "dataplane_validation_failed")
                // Probe failure consumes the same failoverQueue as the watchdog, so each fallback
                // server is tried at most once per launchWithFailover call.
                val next = failoverQueue.removeFirstOrNull()
                if (next == null) {
                    Log.e("VpnController", "failover_all_servers_failed")
                    // Exhausting the queue here publishes "Failed", while the watchdog publishes
                    // "Disconnected"; both states let the network callback trigger a reconnect.
                    _status.value = "Failed"
                } else {
                    Log.w("VpnController", "failover_next_server server=${next.server}")
                    _status.value = "Connecting"
                    failoverStopPending = true
                    stopServiceSilent()
                    delay(800L)
                    launchService(next)
                    startFailoverWatchdog()
                }
            }
        }

    /**
     * Returns true only when the loopback SOCKS request answers HTTP 200 with a trimmed body equal
     * to PROBE_EXPECTED_BODY; any exception, including a timeout, yields false instead of
     * propagating to the probe coroutine.
     */
    internal fun runProbe(): Boolean {
        // Always connect to the local loopback SOCKS port (10808).
        val t0 = System.currentTimeMillis()
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))
        Log.i("VpnController", "socks_probe_start proxy=127.0.0.1:10808")
        return try {
            val conn = (URL(PROBE_URL).openConnection(proxy) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = PROBE_TIMEOUT_MS.toInt()
                readTimeout    = PROBE_TIMEOUT_MS.toInt()
                // Redirects are not followed, so a 3xx answer counts as failure rather than being
                // chased to another host.
                instanceFollowRedirects = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            val code = conn.responseCode
            val body = if (code == 200) {
                // Read body in a single buffered call but never log it.
                conn.inputStream.bufferedReader().use { it.readText().trim() }
            } else {
                conn.disconnect()
                ""
            }
            conn.disconnect()
            val bodyOk = body == PROBE_EXPECTED_BODY
            val ok = code == 200 && bodyOk
            Log.i("VpnController", "socks_probe_result ok=$ok code=$code bodyOk=$bodyOk elapsedMs=${System.currentTimeMillis() - t0}ms")
            ok
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - t0
            Log.w("VpnController", "socks_probe_result ok=false error=${e.javaClass.simpleName} elapsedMs=${elapsed}ms")
            false
        }
    }

    // User-initiated flag — blocks auto-reconnect after explicit disconnect button tap.
    private var userManuallyStopped: Boolean = false

    fun stop() {
        // Setting this flag first blocks onAvailable from relaunching the tunnel between the
        // cancel and the status update below.
        userManuallyStopped = true
        failoverJob?.cancel()
        failoverJob = null
        failoverStopPending = false
        lastConfig = null
        failoverQueue.clear()
        stopServiceSilent()
        _status.value = "Disconnected"
        // Traffic counters are reset to zero so the UI shows no stale totals after a disconnect.
        _traffic.value = TrafficSnapshot("0 B", "0 B")
    }

    /** Ends this controller with its owner: no more service events, probes, failovers or reconnects. */
    fun close() {
        networkCallback?.let { cb ->
            runCatching { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) }
        }
        networkCallback = null
        serviceScope.cancel()
    }

    companion object {
        // Post-connect data-plane probe constants
        private const val PROBE_DELAY_MS         = 1000L
        private const val PROBE_TIMEOUT_MS       = 5000L
        private const val PROBE_URL              = "https://probe.vendor.example/ok"
        private const val PROBE_EXPECTED_BODY    = "VENDOR_OK"
        private const val CONNECT_TIMEOUT_MS     = 10_000L
    }
}
