// Stand-in for libv2ray's CoreController (the Xray core loop of the gomobile binding libv2ray.aar).
// It reads the Xray JSON config NexusVpnService builds: the first inbound (a SOCKS5 no-auth listener
// on listen:port) and the outbound tagged "proxy" (vless; vnext[0] address, port, users[0].id).
// Every SOCKS5 CONNECT goes THROUGH that outbound server, but over this stand-in's own plain wire
// format instead of vless/reality (reality keys, sni, flow, fingerprint are not used):
//   client -> server: one line  "<uuid> <host>:<port>\n"  (host: a name, dotted IPv4 or [IPv6])
//   server -> client: one line  "OK\n" then both ways relay raw bytes; any other line = refused.
// Refused, unreachable or failing upstream -> SOCKS reply 0x05. tunFd is ignored (no TUN on the host).
// stopLoop is the caller's own stop: it reports onEmitStatus, not shutdown() (the core ending by itself).
package libv2ray

import org.json.JSONObject
import java.io.InputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class CoreController internal constructor(private val cb: CoreCallbackHandler) {
    private var listener: ServerSocket? = null
    private var acceptor: Thread? = null
    private val live = ConcurrentHashMap.newKeySet<Socket>()
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()
    private lateinit var server: String
    private var serverPort = 0
    private lateinit var uuid: String

    @Synchronized fun startLoop(config: String, tunFd: Int) {
        if (listener != null) return
        val json = JSONObject(config)
        val inbound = json.getJSONArray("inbounds").getJSONObject(0)
        val outbounds = json.getJSONArray("outbounds")
        val out = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.first { it.optString("tag") == "proxy" }
        val node = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        server = node.getString("address")
        serverPort = node.getInt("port")
        uuid = node.getJSONArray("users").getJSONObject(0).getString("id")
        val ss = ServerSocket()
        ss.reuseAddress = true
        runCatching { ss.bind(InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port"))) }
            .onFailure { ss.close() }.getOrThrow()
        listener = ss
        acceptor = thread(isDaemon = true, name = "libv2ray-accept") {
            while (true) {
                val c = runCatching { ss.accept() }.getOrNull() ?: break
                live += c
                thread(isDaemon = true, name = "libv2ray-conn") { serve(c) }
            }
        }
        cb.startup()
        cb.onEmitStatus(0, "started")
    }

    fun stopLoop() {
        synchronized(this) {
            val ss = listener ?: return
            listener = null
            ss.close()
            acceptor?.join(2000)   // the socket stays LISTENing until the blocked accept() has returned
            live.forEach { runCatching { it.close() } }
            live.clear()
            uplink.set(0); downlink.set(0)
        }
        cb.onEmitStatus(0, "closed")
    }

    /** Bytes through the "proxy" outbound since the last call (uplink: client to server). */
    fun queryStats(tag: String, direct: String): Long = when {
        tag != "proxy" -> 0L
        direct == "uplink" -> uplink.getAndSet(0)
        direct == "downlink" -> downlink.getAndSet(0)
        else -> 0L
    }

    private fun serve(c: Socket) {
        var up: Socket? = null
        try {
            val ins = c.getInputStream()
            val out = c.getOutputStream()
            if (ins.read() != 5) return
            ins.readNBytes(ins.read())                         // offered methods: answer "no auth"
            out.write(byteArrayOf(5, 0))
            val head = ins.readNBytes(4)                       // VER CMD RSV ATYP
            if (head.size < 4) return
            val host = when (head[3].toInt()) {
                1 -> InetAddress.getByAddress(ins.readNBytes(4)).hostAddress
                3 -> String(ins.readNBytes(ins.read()), Charsets.US_ASCII)
                4 -> "[" + (InetAddress.getByAddress(ins.readNBytes(16)) as Inet6Address).hostAddress + "]"
                else -> return reply(c, 8)
            }
            val port = (ins.read() shl 8) or ins.read()
            if (head[1].toInt() != 1) return reply(c, 7)       // only CONNECT
            val s = Socket().also { up = it; live += it }
            val accepted = runCatching {
                s.connect(InetSocketAddress(server, serverPort), 5000)
                s.soTimeout = 10_000
                s.getOutputStream().write("$uuid $host:$port\n".toByteArray())
                readLine(s.getInputStream()) == "OK"
            }.getOrDefault(false)
            if (!accepted) return reply(c, 5)
            s.soTimeout = 0
            reply(c, 0)
            val t = thread(isDaemon = true, name = "libv2ray-up") { pump(c, s, uplink) }
            pump(s, c, downlink)
            t.join()
        } catch (_: Exception) {
        } finally {
            listOfNotNull(c, up).forEach { runCatching { it.close() }; live -= it }
        }
    }

    private fun reply(c: Socket, code: Int) =
        c.getOutputStream().write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

    /** Reads one '\n'-ended line byte by byte, so no relayed byte after it is consumed. */
    private fun readLine(ins: InputStream): String {
        val b = StringBuilder()
        while (true) {
            val ch = ins.read()
            if (ch < 0 || ch == '\n'.code) return b.toString().trimEnd('\r')
            b.append(ch.toChar())
        }
    }

    private fun pump(from: Socket, to: Socket, counter: AtomicLong) {
        try {
            val buf = ByteArray(16 * 1024)
            val ins = from.getInputStream()
            val out = to.getOutputStream()
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                counter.addAndGet(n.toLong())
            }
            runCatching { to.shutdownOutput() }
        } catch (_: Exception) {
            runCatching { from.close() }; runCatching { to.close() }
        }
    }
}
