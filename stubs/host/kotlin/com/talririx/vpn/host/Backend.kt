// Stand-in for the vendor's back end (the real one is not available here): one small server doing the
// work of every call the app makes, at the addresses the app uses (names mapped by stubs/hosts):
// HTTPS on 127.0.0.1:443 for api.vpn-service.example/api/v1/mobile/* (also ru.),
// api.talririx.net/api/v1/status, /api/v1/crash-report, probe.vendor.example/ok, pay.vendor.example;
// plus one tiny TCP "VPN node" per node name (its own wire format, not vless/reality): the proxy-core
// stand-in sends "<uuid> <host>:<port>\n", the node answers "OK\n" and relays if the uuid belongs to a
// session or trial it issued that is still valid, else "DENIED\n" (or "UNREACHABLE\n" if the target fails).
// Sign-in and billing are plain stand-ins: the server makes each client's one-time code itself and prints it
// on its console; payment never completes. Only test code makes a client paid (AppTest.setPaid).
package com.talririx.vpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object Backend {
    private val rnd = SecureRandom()
    class Plan(val id: Int, val name: String, val priceRub: Double, val maxDevices: Int, val days: Int)
    val plans = listOf(Plan(1, "1 месяц", 299.0, 1, 30), Plan(2, "3 месяца", 799.0, 3, 90), Plan(3, "12 месяцев", 2490.0, 5, 365))

    class Node(val name: String, val port: Int) {
        // Random bytes in the X25519 key format that Xray Reality clients expect. Unlike a real
        // Reality server, no private key pairs with it, and the node never checks it.
        val publicKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { rnd.nextBytes(it) })
        val shortId = "%08x".format(rnd.nextInt())
        @Volatile var listener: ServerSocket? = null
        @Volatile var acceptor: Thread? = null
        val open: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    }
    val nodes = listOf(Node("nl1.vpn-service.example", 24441), Node("de1.vpn-service.example", 24442), Node("fi1.vpn-service.example", 24443))

    class Device(val id: String, var label: String, val createdAt: Long)
    class Client(val id: String) {
        var otp: String? = null; var otpUntil = 0L; var wrongTries = 0; var lockedUntil = 0L
        var paidUntil = 0L; var plan = plans[0]
        val devices = LinkedHashMap<String, Device>()
        val trafficBytes = AtomicLong()
    }
    class Trial(val id: Int, val deviceId: String, val uuid: String, val until: Long) { var stopped = false }
    private class Grant(val client: Client?, val trial: Trial?)

    private val clients = HashMap<String, Client>()
    private val registered = HashMap<String, Client>()  // device_id -> client made for it by /auth/device
    private val trials = HashMap<String, Trial>()       // device_id -> its one trial
    private val grants = HashMap<String, Grant>()       // node uuid -> what it was issued for
    private var seq = 1000
    private var server: HttpsServer? = null
    private val stopKey = "talririx.backend.owner"

    // ---- switches and fixtures for test code (never reachable over HTTP) ----
    @Volatile var trialDisabled = false           // /trial/start -> 503 trial_xray_disabled
    @Volatile var trialSeconds = 15 * 60L
    @Volatile var graceMinutes = 15               // after a paid period ends, this many minutes of grace
    @Volatile var connectRefusal: String? = null  // /connect -> 403 {"detail": it}
    const val OTP_TTL_MS = 10 * 60_000L
    const val MAX_WRONG_OTP = 5
    /** Where one-time codes and events are printed (System.out); tests may tee it. */
    @Volatile var console: (String) -> Unit = { println(it) }
    val crashReports: MutableList<String> = CopyOnWriteArrayList()

    fun client(clientId: String): Client? = synchronized(this) { clients[clientId] }
    fun killNode(name: String) = nodes.first { it.name == name }.let { n ->
        n.listener?.close(); n.listener = null; n.open.forEach { runCatching { it.close() } }
        n.acceptor?.join(2000)  // the port is free only once the accepting thread has left accept()
    }
    @Synchronized fun reset() {
        clients.clear(); registered.clear(); trials.clear(); grants.clear(); crashReports.clear()
        trialDisabled = false; trialSeconds = 15 * 60L; graceMinutes = 15; connectRefusal = null
        if (server != null) nodes.forEach { listen(it) }
    }

    // ---- start / stop ----
    /** Binds 127.0.0.1:443 and the node ports, and makes this JVM's HttpsURLConnections trust the stand-in. */
    @Synchronized fun start(): Backend {
        if (server != null && System.getProperties()[stopKey] === ownerToken) return this
        (System.getProperties()[stopKey] as? Runnable)?.run()  // a copy of this class in another class loader (Robolectric sandbox)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64).apply {
            httpsConfigurator = HttpsConfigurator(Tls.serverContext())
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-http").apply { isDaemon = true } }
            start()
        }
        nodes.forEach { listen(it) }
        Tls.trustInThisJvm()
        System.getProperties()[stopKey] = ownerToken
        console("[backend] stand-in back end on https://127.0.0.1:443, nodes " + nodes.joinToString { "${it.name}:${it.port}" })
        return this
    }
    private val ownerToken = Runnable { stop() }

    @Synchronized fun stop() {
        server?.stop(0); server = null
        nodes.forEach { killNode(it.name) }
        System.getProperties().remove(stopKey, ownerToken)
    }

    // ---- HTTP ----
    private class Reply(val code: Int, val body: String, val type: String = "application/json")
    private fun ok(o: Any) = Reply(200, o.toString())
    private fun err(code: Int, detail: String, extra: JSONObject = JSONObject()) = Reply(code, extra.put("detail", detail).toString())

    private fun handle(ex: HttpExchange) {
        val r = try { val text = ex.requestBody.readBytes().decodeToString(); synchronized(this) { route(ex, text) } }
            catch (e: Exception) { err(500, "server_error: $e") }
        val bytes = r.body.toByteArray()
        ex.responseHeaders.add("Content-Type", "${r.type}; charset=utf-8")
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, text: String): Reply {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = ex.requestURI.path
        val m = ex.requestMethod
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        if (host == "probe.vendor.example") return if (path == "/ok") Reply(200, "VENDOR_OK", "text/plain") else Reply(404, "", "text/plain")
        if (host == "pay.vendor.example") return Reply(200, "Stand-in checkout $path: no payment is taken here, the order stays unpaid.", "text/plain")
        if (m == "POST" && path == "/api/v1/crash-report") {
            crashReports += text
            console("[backend] crash report (${text.length} chars): ${text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()}")
            return ok(JSONObject())
        }
        val p = when {
            path.startsWith("/api/v1/mobile/") -> path.removePrefix("/api/v1/mobile")
            path == "/api/v1/status" -> "/status"
            else -> return err(404, "not_found")
        }
        val b = if (m == "POST" || m == "PATCH") JSONObject(text.ifBlank { "{}" }) else JSONObject()
        val now = System.currentTimeMillis()
        return when {
            m == "GET" && p == "/plans" -> ok(JSONArray(plans.map {
                JSONObject().put("id", it.id).put("name", it.name).put("price_rub", it.priceRub).put("max_devices", it.maxDevices)
                    .put("duration_days", it.days).put("traffic_limit_bytes", 0L)
            }))
            m == "POST" && p == "/auth/device" -> authDevice(b.optString("device_id"), now)
            m == "POST" && p == "/auth/login" -> login(b, now)
            m == "POST" && p == "/connect" -> connect(b, now)
            m == "GET" && p == "/status" -> status(q["client_id"].orEmpty(), now)
            m == "POST" && p == "/payment/init" -> clients[b.optString("client_id")]?.let {
                val order = UUID.randomUUID().toString()
                console("[backend] payment order $order for client ${it.id} via ${b.optString("provider")}: stays unpaid (stand-in)")
                ok(JSONObject().put("status", "pending").put("provider", b.optString("provider"))
                    .put("payment_url", "https://pay.vendor.example/checkout/$order"))
            } ?: err(404, "client_not_found")
            m == "GET" && p == "/trial/status" -> trials[q["device_id"]].let { t ->
                val active = t != null && !t.stopped && now < t.until
                ok(JSONObject().put("active", active).put("trial_session_id", t?.id ?: 0).put("access_until", t?.let { iso(it.until) } ?: ""))
            }
            m == "POST" && p == "/trial/start" -> trialStart(b.optString("device_id"), now)
            m == "POST" && p == "/trial/resume" -> trialOf(b)?.takeIf { !it.stopped && now < it.until }?.let { trialReply(it) }
                ?: err(404, "session_expired_or_not_found")
            m == "POST" && p == "/trial/stop" -> trialOf(b)?.let { it.stopped = true; ok(JSONObject().put("stopped", true).put("trial_session_id", it.id)) }
                ?: err(404, "trial_not_found")
            m == "GET" && p == "/devices" -> devices(q["client_id"].orEmpty(), q["device_id"].orEmpty())
            m == "PATCH" && Regex("/devices/([^/]+)/label").matches(p) -> {
                val d = clients[b.optString("client_id")]?.devices?.get(p.split('/')[2]) ?: return err(404, "device_not_found")
                val label = b.optString("label").trim()
                if (label.isEmpty()) return err(400, "label_required")
                d.label = label.take(40)
                ok(JSONObject().put("device_id", d.id).put("label", d.label))
            }
            m == "DELETE" && Regex("/devices/[^/]+").matches(p) ->
                clients[q["client_id"]]?.devices?.remove(p.split('/')[2])?.let { ok(JSONObject().put("removed", it.id)) }
                    ?: err(404, "device_not_found")
            else -> err(404, "not_found")
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")
    private fun iso(ms: Long) = OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(isoFmt)

    // ---- sign-in: the server's own one-time codes ----
    private fun mintOtp(c: Client, now: Long) {
        c.otp = "%06d".format(rnd.nextInt(1_000_000)); c.otpUntil = now + OTP_TTL_MS; c.wrongTries = 0
        console("[backend] one-time code for client ${c.id}: ${c.otp} (single use, valid ${OTP_TTL_MS / 60_000} min)")
    }

    private fun authDevice(deviceId: String, now: Long): Reply {
        if (deviceId.isBlank()) return err(400, "device_id_required")
        val c = clients.values.firstOrNull { deviceId in it.devices } ?: registered.getOrPut(deviceId) {
            var id: String
            do id = (1_000_000 + rnd.nextInt(9_000_000)).toString() while (id in clients)
            Client(id).also { clients[id] = it }
        }
        if (c.otp == null || now > c.otpUntil) mintOtp(c, now)
        return ok(JSONObject().put("device_id", deviceId).put("client_id", c.id))
    }

    private fun login(b: JSONObject, now: Long): Reply {
        val c = clients[b.optString("client_id").trim()] ?: return err(404, "client_not_found")
        if (now < c.lockedUntil) return err(429, "too_many_attempts")
        if (c.otp == null || now > c.otpUntil) { mintOtp(c, now); return err(401, "invalid_otp") }  // expired: a new one is printed
        if (b.optString("otp").trim() != c.otp) {
            if (++c.wrongTries < MAX_WRONG_OTP) return err(401, "invalid_otp")
            c.lockedUntil = now + 60_000; mintOtp(c, now)  // code burnt; the new one works after the lock
            return err(429, "too_many_attempts")
        }
        val did = b.optString("device_id")
        val isNew = did !in c.devices
        if (isNew && c.devices.size >= c.plan.maxDevices) return err(403, "device_limit_exceeded:${c.plan.maxDevices}")
        mintOtp(c, now)  // single use: the next sign-in needs the next code
        if (isNew) c.devices[did] = Device(did, b.optString("device_model").ifBlank { "Android" }, now)
        val slot = c.devices.keys.indexOf(did)
        return ok(JSONObject().put("device_bound", true).put("new_binding", isNew).put("is_primary_device", slot == 0)
            .put("device_slot", slot + 1).put("message", "device ${slot + 1} of ${c.plan.maxDevices}"))
    }

    // ---- subscription, grace, sessions ----
    private fun graceEnd(c: Client) = if (c.paidUntil > 0) c.paidUntil + graceMinutes * 60_000L else 0L
    private fun accessUntil(c: Client, now: Long) = if (c.paidUntil > now) c.paidUntil else graceEnd(c)

    private fun xray(n: Node, uuid: String) = JSONObject().put("server", n.name).put("uuid", uuid).put("public_key", n.publicKey)
        .put("short_id", n.shortId).put("sni", n.name).put("port", n.port).put("flow", "xtls-rprx-vision").put("fp", "chrome")

    private fun connect(b: JSONObject, now: Long): Reply {
        connectRefusal?.let { return err(403, it) }
        val c = clients[b.optString("client_id")] ?: return err(404, "client_not_found")
        val slot = c.devices.keys.indexOf(b.optString("device_id"))
        if (slot < 0) return err(403, "device_not_registered")
        val until = accessUntil(c, now)
        if (until <= now) return err(403, "subscription_expired")
        if (slot >= c.plan.maxDevices) return err(403, "device_limit_exceeded:${c.plan.maxDevices}")
        val uuid = UUID.randomUUID().toString()
        grants[uuid] = Grant(c, null)
        val order = nodes.sortedBy { it.name != b.optString("custom_server") }
        return ok(JSONObject().put("session_id", (++seq).toString()).put("server", order[0].name)
            .put("config", xray(order[0], uuid).put("port", order[0].port.toString()))
            .put("servers", JSONArray(order.map { xray(it, uuid) }))
            .put("access_until", iso(until)).put("access_type", if (c.paidUntil > now) "subscription" else "grace"))
    }

    private fun status(clientId: String, now: Long): Reply {
        val c = clients[clientId] ?: return err(404, "client_not_found")
        val paid = c.paidUntil > now
        val grace = !paid && now < graceEnd(c)
        val graceLeft = if (grace) ((graceEnd(c) - now + 59_999) / 60_000).toInt() else 0
        return ok(JSONObject().put("state", if (paid) "Connected" else if (grace) "GracePeriod" else "Disconnected")
            .put("is_active", paid)
            .put("expires_at", if (c.paidUntil > 0) SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(c.paidUntil)) else "")
            .put("plan_name", if (c.paidUntil > 0) c.plan.name else "")
            .put("traffic_used_bytes", c.trafficBytes.get()).put("traffic_limit_bytes", 0L)
            .put("grace_active", grace).put("grace_daily_minutes", graceMinutes).put("grace_remaining_minutes", graceLeft)
            .put("grace_used_today_minutes", if (grace) graceMinutes - graceLeft else 0).put("phone_required", false))
    }

    private fun devices(clientId: String, deviceId: String): Reply {
        val c = clients[clientId] ?: return err(404, "client_not_found")
        if (deviceId !in c.devices) return err(403, "device_not_registered")
        return ok(JSONObject().put("limit", c.plan.maxDevices).put("devices", JSONArray(c.devices.values.map {
            JSONObject().put("device_id", it.id).put("label", it.label).put("created_at", iso(it.createdAt)).put("is_current", it.id == deviceId)
        })))
    }

    // ---- trial: one per device_id ----
    private fun trialOf(b: JSONObject): Trial? {
        val sid = b.optInt("trial_session_id", 0)
        return trials[b.optString("device_id")]?.takeIf { sid <= 0 || it.id == sid }
    }

    private fun trialReply(t: Trial) = ok(JSONObject().put("config_pending", false).put("access_until", iso(t.until))
        .put("trial_session_id", t.id).put("xray_config", xray(nodes[0], t.uuid)))

    private fun trialStart(deviceId: String, now: Long): Reply {
        if (trialDisabled) return err(503, "trial_xray_disabled")
        if (deviceId.isBlank()) return err(400, "device_id_required")
        trials[deviceId]?.let { return err(403, "trial_already_used", JSONObject().put("trial_session_id", it.id).put("access_until", iso(it.until))) }
        val t = Trial(++seq, deviceId, UUID.randomUUID().toString(), now + trialSeconds * 1000)
        trials[deviceId] = t
        grants[t.uuid] = Grant(null, t)
        return trialReply(t)
    }

    // ---- VPN nodes ----
    @Synchronized private fun valid(uuid: String): Grant? {
        val g = grants[uuid] ?: return null
        val now = System.currentTimeMillis()
        return g.takeIf { g.trial?.let { !it.stopped && now < it.until } ?: (accessUntil(g.client!!, now) > now) }
    }

    private fun listen(n: Node) {
        if (n.listener != null) return
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", n.port)) }
        n.listener = ss
        n.acceptor = thread(isDaemon = true, name = "node-${n.name}") {
            while (!ss.isClosed) { val s = runCatching { ss.accept() }.getOrNull() ?: break; thread(isDaemon = true) { serve(n, s) } }
        }
    }

    private fun serve(n: Node, s: Socket) {
        n.open += s
        var up: Socket? = null
        try {
            val line = StringBuilder()
            while (line.length < 512) { val ch = s.getInputStream().read(); if (ch < 0 || ch == '\n'.code) break; line.append(ch.toChar()) }
            val (uuid, target) = line.trim().split(' ').let { it[0] to it.getOrElse(1) { "" } }
            val g = valid(uuid)
            if (g == null || ':' !in target) { s.getOutputStream().write("DENIED\n".toByteArray()); return }
            up = runCatching { Socket().apply { connect(InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()), 5000) } }
                .getOrNull() ?: run { s.getOutputStream().write("UNREACHABLE\n".toByteArray()); return }
            n.open += up
            s.getOutputStream().write("OK\n".toByteArray())
            val counter = g.client?.trafficBytes ?: AtomicLong()
            val t = thread(isDaemon = true) { pump(up.getInputStream(), s.getOutputStream(), counter); s.close(); up.close() }
            pump(s.getInputStream(), up.getOutputStream(), counter); s.close(); up.close()
            t.join()
        } catch (_: Exception) {
        } finally {
            s.close(); up?.close(); n.open -= s; up?.let { n.open -= it }
        }
    }

    private fun pump(i: InputStream, o: OutputStream, counter: AtomicLong) = runCatching {
        val buf = ByteArray(16 * 1024)
        while (true) { val k = i.read(buf); if (k < 0) break; o.write(buf, 0, k); o.flush(); counter.addAndGet(k.toLong()) }
    }.let { Unit }
}
