package com.talririx.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.nexus.android.vpn.NativeFork
import com.talririx.vpn.MainActivity
import com.talririx.vpn.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

class NexusVpnService : VpnService() {

    companion object {
        const val ACTION_START       = "com.talririx.vpn.START"
        const val ACTION_STOP        = "com.talririx.vpn.STOP"
        const val EXTRA_SERVER        = "extra_server"
        const val EXTRA_UUID          = "extra_uuid"
        const val EXTRA_PUBLIC_KEY    = "extra_public_key"
        const val EXTRA_SHORT_ID      = "extra_short_id"
        const val EXTRA_SNI           = "extra_sni"
        const val EXTRA_PORT          = "extra_port"
        const val EXTRA_FLOW          = "extra_flow"
        const val EXTRA_FP            = "extra_fp"
        const val EXTRA_DNS           = "extra_dns"
        const val EXTRA_SPLIT_MODE    = "extra_split_mode"
        const val EXTRA_BYPASS_APPS   = "extra_bypass_apps"
        const val EXTRA_SESSION_ID    = "extra_session_id"

        /**
         * With replay = 1, a collector that subscribes late still receives the latest status or
         * traffic sample at once.
         */
        val events = MutableSharedFlow<VpnEvent>(replay = 1)
        @Volatile var isRunning = false
            private set

        private const val TAG             = "TalririxVPN"
        private const val CHANNEL_ID      = "TALRIRIX_vpn"
        private const val NOTIFICATION_ID = 1101
        private const val REQ_OPEN_APP    = 10
        private const val REQ_DISCONNECT  = 11
        private const val REQ_CANCEL      = 12
    }

    private var coreController: CoreController? = null
    private var tunnel:         ParcelFileDescriptor? = null
    /**
     * -1 means no tun2socks process. stopInternal only kills the process when the value is
     * positive.
     */
    private var t2sPid:         Int = -1
    /**
     * A copy of the TUN descriptor number kept for watchdog restarts. It is reset to -1 when the
     * tunnel closes, which stops further restarts.
     */
    private var savedTunFd:     Int = -1

    private var hevBinPath:    String? = null
    private var hevConfigPath: String? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var activeNetwork:   Network? = null

    private var trafficJob:    Job? = null
    private var hevWatchdogJob: Job? = null
    private var startJob:      Job? = null

    private var sessionStartMs = 0L

    /**
     * SupervisorJob keeps one failed loop (setup, watchdog or traffic) from cancelling the others.
     * All of them run on IO threads.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The core calls back through these hooks. Each returns 0, and only shutdown changes app
     * state, by reporting Disconnected.
     */
    private val coreCallback = object : CoreCallbackHandler {
        override fun startup(): Long {
            Log.i(TAG, "Xray core startup callback")
            return 0
        }
        override fun shutdown(): Long {
            Log.w(TAG, "Xray core shutdown callback")
            serviceScope.launch { events.emit(VpnEvent(status = "Disconnected")) }
            return 0
        }
        override fun onEmitStatus(status: Long, message: String?): Long {
            Log.i(TAG, "Xray status: $message")
            return 0
        }
    }

    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Set by the screen receiver. While false, the traffic loop neither counts idle seconds nor
     * emits samples.
     */
    private var isScreenOn = true

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    /**
     * A START_STICKY restart can arrive with a null intent. Its action is then null, so nothing is
     * started or stopped.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                createChannel()
                val notif = buildNotification(NotifState.CONNECTING)
                // Foreground must begin right away with the CONNECTING notification. From API 34
                // the special-use service type has to be passed explicitly.
                if (Build.VERSION.SDK_INT >= 34)
                    startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                else
                    startForeground(NOTIFICATION_ID, notif)
                // The slow setup runs off the main thread. startJob is kept so that a stop can
                // cancel the setup and wait for it.
                startJob = serviceScope.launch { startTunnel(intent) }
            }
            // A stop waits for a setup still running (cancelled at its next pause), so the setup
            // cannot bring the tunnel up again after the stop.
            ACTION_STOP -> { runBlocking { startJob?.cancelAndJoin() }; stopTunnel() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        runBlocking { startJob?.cancelAndJoin() }
        // With a live session, the full stop also emits Disconnected and drops the notification.
        // Otherwise only the resources are released.
        if (isRunning) stopTunnel() else stopInternal()
        super.onDestroy()
    }

    private suspend fun startTunnel(intent: Intent) {
        // Clears any earlier session before a new one reuses the same fields, core port and
        // notification.
        stopInternal()

        val sessionId   = intent.getStringExtra(EXTRA_SESSION_ID) ?: "Talririx"
        val server      = intent.getStringExtra(EXTRA_SERVER)     ?: ""
        val dns         = intent.getStringExtra(EXTRA_DNS)        ?: "1.1.1.1"
        // Without a uuid or public key the setup returns before the core starts. No status event
        // is emitted in that case.
        val uuid        = intent.getStringExtra(EXTRA_UUID)       ?: return
        val pbk         = intent.getStringExtra(EXTRA_PUBLIC_KEY) ?: return
        val shortId     = intent.getStringExtra(EXTRA_SHORT_ID)   ?: ""
        // A blank or missing SNI falls back to the server address. For example, an empty SNI with
        // server "a.b" yields serverName "a.b".
        val sni         = intent.getStringExtra(EXTRA_SNI)?.ifBlank { server } ?: server
        // A missing or non-numeric port, such as "abc", becomes 443.
        val port        = intent.getStringExtra(EXTRA_PORT)?.toIntOrNull() ?: 443
        val flow        = intent.getStringExtra(EXTRA_FLOW) ?: "xtls-rprx-vision"
        val fp          = intent.getStringExtra(EXTRA_FP)   ?: "chrome"

        val libDir = applicationInfo.nativeLibraryDir

        // Gives the core its working directory before the controller is created.
        Libv2ray.initCoreEnv(filesDir.absolutePath, "")
        val xrayConfig = buildXrayConfig(uuid, server, port, pbk, shortId, sni, flow, fp, dns)
        File(filesDir, "xray-config.json").writeText(xrayConfig)

        coreController = Libv2ray.newCoreController(coreCallback)
        // The core is started before the TUN exists so that its SOCKS inbound is listening when
        // tun2socks connects. The 500 ms pause gives it time to bind.
        coreController!!.startLoop(xrayConfig, 0)
        Log.i(TAG, "Xray started via gomobile")
        delay(500)

        val splitMode   = intent.getStringExtra(EXTRA_SPLIT_MODE) ?: "off"
        // Turns a comma list such as " a, ,b,<own package>" into [a, b]. Blanks and this app's own
        // package are always dropped.
        val bypassList  = (intent.getStringExtra(EXTRA_BYPASS_APPS) ?: "")
            .split(",").map { it.trim() }.filter { it.isNotBlank() && it != packageName }

        val builder = Builder()
            .setSession(sessionId)
            .setMtu(1500)
            .addAddress("10.10.14.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(dns)
            .also { b -> if (Build.VERSION.SDK_INT >= 29) b.setMetered(false) }

        // "allow" routes only the listed apps. "block" routes everyone except this app and the
        // listed ones. Any other mode excludes only this app, so the core's own server connection
        // does not loop back into the tunnel. runCatching skips package names that are not
        // installed, which the builder rejects with an exception.
        when (splitMode) {
            "allow" -> bypassList.forEach { runCatching { builder.addAllowedApplication(it) } }
            "block" -> {
                builder.addDisallowedApplication(packageName)
                bypassList.forEach { runCatching { builder.addDisallowedApplication(it) } }
            }
            else -> builder.addDisallowedApplication(packageName)
        }

        // establish returns null when VPN permission is missing or revoked. The session is then
        // torn down, Failed is reported and the service ends.
        val fd = builder.establish() ?: run {
            Log.e(TAG, "TUN establish failed")
            stopInternal()
            events.emit(VpnEvent(status = "Failed"))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        tunnel = fd
        savedTunFd = fd.fd

        // Pins the tunnel to a real network so the system knows which network carries the VPN
        // traffic.
        registerNetwork()

        // The value returned is kept as a process id. The SOCKS URL must match the inbound port
        // 10808 in buildXrayConfig.
        t2sPid = NativeFork.startTun2socks(
            libDir + "/libtun2socks.so",
            fd.fd,
            "socks5://127.0.0.1:10808"
        )
        Log.i(TAG, "tun2socks started pid=$t2sPid fd=${fd.fd}")
        delay(400)

        startHevWatchdog()

        // The session is marked running only after the core, TUN, tun2socks and watchdog are all
        // set up. The session start time then drives the notification chronometer.
        isRunning = true
        sessionStartMs = System.currentTimeMillis()
        updateNotification(NotifState.CONNECTED)

        serviceScope.launch { events.emit(VpnEvent(status = "Connected")) }

        startTrafficStats()

        registerScreenReceiver()
    }

    private fun registerNetwork() {
        unregisterNetwork()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Each newly available network becomes the sole underlying network, and capability
            // changes reapply it.
            override fun onAvailable(network: Network) {
                Log.i(TAG, "network available: $network")
                setUnderlyingNetworks(arrayOf(network))
                activeNetwork = network
            }
            override fun onLost(network: Network) {
                Log.i(TAG, "network lost: $network")
                // Passing null lets the system fall back to tracking the default network.
                setUnderlyingNetworks(null)
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                setUnderlyingNetworks(arrayOf(network))
            }
        }
        try {
            // The callback is stored only if registration succeeded, so unregisterNetwork never
            // removes one that was never registered.
            cm.requestNetwork(request, cb)
            networkCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "requestNetwork failed: $e")
        }
    }

    private fun unregisterNetwork() {
        val cb = networkCallback ?: return
        runCatching { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) }
        networkCallback = null
    }

    // Restarts tun2socks whenever its process dies; gives up and stops the tunnel after 5 restarts.
    private fun startHevWatchdog() {
        hevWatchdogJob?.cancel()
        // The first liveness check comes 5 s after start, then one every 2 s. A dead process is
        // counted and relaunched on the same TUN descriptor.
        hevWatchdogJob = serviceScope.launch {
            delay(3000)
            var restarts = 0
            delay(2000)
            while (true) {
                if (!isPidAlive(t2sPid)) {
                    restarts++
                    if (restarts > 5) {
                        stopTunnel()
                        break
                    }
                    Log.w(TAG, "tun2socks dead, restart #$restarts")
                    t2sPid = -1
                    val fd = savedTunFd
                    val libDir = applicationInfo.nativeLibraryDir
                    // After stopInternal sets savedTunFd to -1, no relaunch happens and t2sPid
                    // stays -1.
                    if (fd > 0) {
                        t2sPid = NativeFork.startTun2socks(
                            libDir + "/libtun2socks.so",
                            fd,
                            "socks5://127.0.0.1:10808"
                        )
                    }
                }
                delay(2000)
            }
        }
    }

    private fun startTrafficStats() {
        trafficJob?.cancel()
        trafficJob = serviceScope.launch {
            delay(1000)
            var totalUp = 0L
            var totalDown = 0L
            var zeroTrafficSecs = 0
            while (true) {
                // Each query result is treated as the bytes moved in the last second. A failed
                // query or a missing controller counts as 0, and negative values are not added to
                // the totals.
                val up   = runCatching { coreController?.queryStats("proxy", "uplink")   ?: 0L }.getOrDefault(0L)
                val down = runCatching { coreController?.queryStats("proxy", "downlink") ?: 0L }.getOrDefault(0L)
                totalUp   += up.coerceAtLeast(0L)
                totalDown += down.coerceAtLeast(0L)
                // Any traffic resets the idle counter. With the screen off, idle seconds are
                // neither counted nor reset.
                if (up + down > 0L) {
                    zeroTrafficSecs = 0
                } else if (isScreenOn) {
                    // 120 idle polls at 1 s each with the screen on, for example a 2-minute
                    // silence, emit Failed and end the loop.
                    if (++zeroTrafficSecs >= 120) {
                        Log.w(TAG, "dead_tunnel_zero_traffic_detected: 120s no traffic, forcing reconnect")
                        events.emit(VpnEvent(status = "Failed"))
                        break
                    }
                }
                // Emits the last second's values as rates. With up = 2000 and down = 8000, for
                // instance, uploadBps is 2000.0 and both totals grow by those amounts.
                if (isScreenOn) events.emit(VpnEvent(status = "", downloadBps = down.toDouble(), uploadBps = up.toDouble(), uploadTotalBytes = totalUp, downloadTotalBytes = totalDown))
                delay(1000)
            }
            // Only reached after the idle break: the session is torn down without emitting
            // Disconnected, so Failed stays the last status.
            stopInternal()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun isPidAlive(pid: Int): Boolean {
        if (pid <= 0) return false
        return try {
            val stat = File("/proc/$pid/stat").readText()
            // The third space-separated field of /proc/<pid>/stat is the process state. Zombie (Z)
            // or dead (X) counts as not alive, as do an unreadable file and a non-positive pid.
            val state = stat.split(" ").getOrNull(2) ?: return false
            state != "Z" && state != "X"
        } catch (_: Exception) { false }
    }

    /**
     * Releases everything, reports Disconnected, removes the notification and ends the service.
     */
    private fun stopTunnel() {
        stopInternal()
        serviceScope.launch { events.emit(VpnEvent(status = "Disconnected")) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Safe to call repeatedly: each resource is released only if present and then cleared.
     * Failures while stopping the core or unregistering the receiver are swallowed.
     */
    private fun stopInternal() {
        isRunning = false
        unregisterNetwork()
        hevWatchdogJob?.cancel(); hevWatchdogJob = null
        trafficJob?.cancel();     trafficJob = null
        runCatching { coreController?.stopLoop() }; coreController = null
        // Runs before the TUN descriptor is closed, so tun2socks is killed while its descriptor is
        // still open.
        if (t2sPid > 0) { android.os.Process.killProcess(t2sPid); t2sPid = -1 }
        tunnel?.close();  tunnel = null
        savedTunFd = -1
        activeNetwork = null
        runCatching { screenReceiver?.let { unregisterReceiver(it) } }
        screenReceiver = null
    }

    private fun buildXrayConfig(
        uuid: String, serverAddr: String, port: Int, publicKey: String, shortId: String,
        sni: String, flow: String, fp: String, remoteDns: String
    ): String {
        // TCP keepalive begins after 20 s idle, then probes every 5 s up to 3 times. A silent peer
        // is therefore dropped after about 20 + 5 × 3 = 35 s.
        val sockopt = JSONObject()
            .put("tcpKeepAliveIdle", 20)
            .put("tcpKeepAliveInterval", 5)
            .put("tcpKeepAliveCount", 3)
            .put("tcpFastOpen", false)
        // Enabling outbound stats makes the "proxy" outbound's uplink and downlink counters
        // available to queryStats in the traffic loop. The result is pretty-printed with indent 2.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning").put("access", "none"))
            .put("policy", JSONObject()
                .put("levels", JSONObject().put("0", JSONObject()
                    .put("statsUserUplink", true)
                    .put("statsUserDownlink", true)))
                .put("system", JSONObject()
                    .put("statsInboundUplink", true)
                    .put("statsInboundDownlink", true)
                    .put("statsOutboundUplink", true)
                    .put("statsOutboundDownlink", true)))
            .put("stats", JSONObject())
            .put("inbounds", JSONArray().put(JSONObject()
                .put("tag", "socks-in")
                .put("listen", "127.0.0.1")
                .put("port", 10808)
                .put("protocol", "socks")
                .put("settings", JSONObject().put("udp", true).put("auth", "noauth"))))
            .put("outbounds", JSONArray()
                .put(JSONObject()
                    .put("tag", "proxy")
                    .put("protocol", "vless")
                    .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                        .put("address", serverAddr)
                        .put("port", port)
                        .put("users", JSONArray().put(JSONObject()
                            .put("id", uuid)
                            .put("flow", flow)
                            .put("encryption", "none"))))))
                    .put("streamSettings", JSONObject()
                        .put("network", "tcp")
                        .put("security", "reality")
                        .put("realitySettings", JSONObject()
                            .put("serverName", sni)
                            .put("fingerprint", fp)
                            .put("publicKey", publicKey)
                            .put("shortId", shortId)
                            .put("spiderX", "/"))
                        .put("sockopt", sockopt))))
            .toString(2)
    }
    /**
     * Renders a YAML config for tun2socks with the TUN descriptor filled in. The address, MTU and
     * SOCKS endpoint must match the TUN builder and the Xray inbound.
     */
    private fun buildHevConfig(tunFd: Int): String = """
tunnel:
  fd: $tunFd
  mtu: 1500
  ipv4: '10.10.14.2'
socks5:
  port: 10808
  address: '127.0.0.1'
  udp: udp
misc:
  log-level: warn
  log-file: stdout
  task-stack-size: 8388608
  connect-timeout: 5000
  tcp-read-write-timeout: 300000
  udp-read-write-timeout: 60000
""".trimIndent()
    /**
     * NEW_TASK together with SINGLE_TOP reuses an existing top activity instead of stacking a new
     * one. FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
     */
    private fun openAppIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        return PendingIntent.getActivity(this, REQ_OPEN_APP, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The cancel and disconnect intents are otherwise identical, so distinct request codes keep
     * them from being merged into one PendingIntent.
     */
    private fun stopServiceIntent(requestCode: Int): PendingIntent {
        val intent = Intent(this, NexusVpnService::class.java).apply { action = ACTION_STOP }
        return PendingIntent.getService(this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    enum class NotifState { CONNECTING, CONNECTED }

    private fun baseBuilder(): NotificationCompat.Builder =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_talririx_notification)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setShowWhen(false)

    /**
     * CONNECTING offers a cancel action. CONNECTED offers disconnect and open actions, plus a
     * chronometer counting from sessionStartMs once that time is set.
     */
    private fun buildNotification(state: NotifState = NotifState.CONNECTING): Notification {
        val b = baseBuilder()
        when (state) {
            NotifState.CONNECTING -> b
                .setContentTitle("Talririx подключается")
                .setContentText("Подготавливаем защищённое подключение")
                .setSubText("Подождите несколько секунд")
                .addAction(0, "Отмена", stopServiceIntent(REQ_CANCEL))
            NotifState.CONNECTED -> {
                b.setContentTitle("Talririx подключена")
                 .setContentText("Защищённое подключение активно")
                 .addAction(0, "Отключить", stopServiceIntent(REQ_DISCONNECT))
                 .addAction(0, "Открыть Talririx", openAppIntent())
                if (sessionStartMs > 0L)
                    b.setWhen(sessionStartMs).setShowWhen(true).setUsesChronometer(true)
            }
        }
        return b.build()
    }

    private fun updateNotification(state: NotifState) {
        runCatching {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, buildNotification(state))
        }
    }

    /**
     * A low-importance channel with no sound, vibration, lights or badge. It is created on every
     * start before startForeground needs it.
     */
    private fun createChannel() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Talririx Connection",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Статус защищённого подключения Talririx"
                setShowBadge(false); enableVibration(false); enableLights(false)
                setSound(null, null); lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        )
    }

    /**
     * Screen on and off broadcasts only reach receivers registered at runtime. The receiver is
     * stored so that stopInternal can unregister it.
     */
    private fun registerScreenReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        isScreenOn = true
                        Log.d(TAG, "screen on: resuming traffic poll")
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        isScreenOn = false
                        Log.d(TAG, "screen off: pausing traffic poll")
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        registerReceiver(receiver, filter)
        screenReceiver = receiver
    }
}
