/*
 * Keeps the app's account state in one private SharedPreferences file and talks to the backend
 * through blocking HttpURLConnection calls that carry JSON. Identity starts from deviceId(), which
 * is persisted on first use, and from a client id stored by loginWithOtp, registerDeviceFully or
 * saveSession; the session getters read that client id and throw or return null without it. Most
 * requests go through post, get and delete, which throw on non-2xx codes, while the trial, rename
 * and plan calls open their own connections and map status codes themselves. Trial time is tracked
 * in two ways: a local elapsed-time counter, and the server's deadline and session id saved from
 * the trial calls.
 */
package com.talririx.vpn.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.talririx.vpn.vpn.NexusVpnService
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single private preferences file holds the identity, settings, trial and session keys.
 */
private const val PREFS = "talririx_prefs"
private const val KEY_DEVICE_ID = "device_id"
private const val KEY_CLIENT_ID = "client_id"
private const val KEY_SUB_TOKEN = "sub_token"

private const val API_BASE_URL = "https://api.vpn-service.example"

/**
 * Picks the regional endpoint when the SIM country is "ru", or when no SIM country is reported and
 * the network country is "ru". For example, SIM "" with network "ru" goes regional, but SIM "de"
 * with network "ru" does not. Any exception, such as a missing telephony service, falls back to
 * API_BASE_URL.
 */
private fun getBaseUrl(ctx: Context): String {
    return try {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountry = tm.simCountryIso?.lowercase(Locale.ROOT) ?: ""
        val netCountry = tm.networkCountryIso?.lowercase(Locale.ROOT) ?: ""
        if (simCountry == "ru" || (simCountry.isEmpty() && netCountry == "ru")) {
            "https://ru.vpn-service.example/api/v1/mobile"
        } else {
            "$API_BASE_URL/api/v1/mobile"
        }
    } catch (_: Exception) {
        "$API_BASE_URL/api/v1/mobile"
    }
}


class AppRepository(private val ctx: Context) {
    companion object {
        /**
         * 900 seconds, the allowance that freeSecondsRemaining counts down from.
         */
        const val FREE_SECONDS_PER_DAY = 15 * 60
        /**
         * Package names joined into one comma-separated string, the same format stored under
         * s_bypass, so loadSettings can split both the same way.
         */
        val DEFAULT_RUSSIAN_BYPASS_APPS = listOf(
            "ru.sberbankmobile",
            "com.sberbank.android",
            "ru.vtb24.mobilebanking.android",
            "com.vtb.vtbmobile",
            "com.alfabank.app",
            "com.alfabank.rbvi",
            "ru.alfabank.mobile.android",
            "ru.tinkoff.banking",
            "com.idamob.tinkoff.android",
            "ru.tinkoff.mb",
            "ru.tinkoff.invest",
            "ru.raiffeisennews",
            "ru.rshb.dbo",
            "ru.gazprombank.android",
            "ru.rosbank.android",
            "com.openbank",
            "ru.yoomoney.client",
            "ru.qiwi.wallet.android",
            "ru.mts.mtsbank",
            "ru.sovcombank.mobilebank",
            "ru.promsvyazbank.psbmobile",
            "ru.pochta.bank",
            "ru.homecredit.bank",
            "ru.ozon.bank",
            "ru.mirpay",
            "ru.nspk.mirpay",
            "ru.ubrr.mobile",
            "ru.akbars.mobile",
            "ru.rencredit",
            "ru.bspb",
            "ru.avangard",
            "ru.bcs.mobilebank",
            "ru.sberbank.investor",
            "ru.gosuslugi",
            "ru.gosuslugi.esia",
            "ru.gosuslugi.mobile",
            "ru.fns.servicemobile",
            "com.russianpost.android.operator",
            "ru.mos.app",
            "ru.nalog.mobile",
            "ru.mos.transport",
            "ru.mos.parking",
            "ru.fssp.app",
            "ru.pfrf.mobile",
            "ru.nalog.lkfl",
            "ru.ozon.app.android",
            "com.wildberries.ru",
            "ru.avito.app",
            "com.yandex.market",
            "ru.beru.android",
            "ru.megamarket",
            "ru.sbermegamarket",
            "ru.detmir",
            "ru.citilink",
            "ru.dns.shop.android",
            "ru.mvideo",
            "ru.eldorado",
            "ru.leroymerlin.mobile",
            "ru.petrovich",
            "ru.vseinstrumenti",
            "ru.autodoc",
            "ru.emex",
            "com.lamoda.lite",
            "ru.custo.eshop",
            "ru.spotlights.main",
            "ru.yandex.searchplugin",
            "ru.yandex.yandexnavi",
            "ru.yandex.navigator",
            "ru.yandex.maps",
            "ru.yandex.taxi",
            "ru.yandex.go",
            "com.yandex.browser",
            "ru.yandex.disk",
            "ru.yandex.mail",
            "ru.yandex.music",
            "ru.yandex.eda",
            "ru.yandex.dzen",
            "ru.yandex.mobile.weather",
            "ru.yandex.translate",
            "ru.yandex.metro",
            "ru.yandex.train",
            "ru.yandex.autoru",
            "ru.yandex.kinopoisk",
            "ru.yandex.plus",
            "ru.yandex.lavka",
            "ru.yandex.realty",
            "com.vkontakte.android",
            "ru.ok.android",
            "ru.mail.mailapp",
            "ru.mail.cloud",
            "ru.vk.store",
            "com.vk.music",
            "ru.vk.video",
            "ru.vk.calls",
            "ru.vk.clip",
            "ru.vk.messenger",
            "ru.mail.games",
            "ru.mail.news",
            "ru.rutube.app",
            "ru.kinopoisk",
            "ru.more.play",
            "ru.ivi.client",
            "ru.okko.android",
            "ru.start.android",
            "ru.premier.one",
            "ru.kion",
            "ru.wink",
            "ru.vgtrk.smotrim",
            "ru.zvuk",
            "com.mts.selfcare",
            "ru.mts.mymts",
            "ru.beeline.apps.android.beeline",
            "ru.beeline.services",
            "ru.tele2.t2",
            "ru.megafon.selfcare",
            "ru.megafon.mlk",
            "ru.rostelecom.lk",
            "ru.rt.mobile",
            "ru.domru",
            "ru.yota.android",
            "com.cdek.android",
            "ru.cdek.courier",
            "ru.cdek.shopping",
            "ru.boxberry.mobile",
            "com.dodo.apps.android.dodopizza",
            "ru.dodopizza.app",
            "ru.delivery.club",
            "com.deliveryclub",
            "ru.samokat.android",
            "ru.sbermarket",
            "ru.kuper.app",
            "ru.citymobil.client",
            "ru.dublgis.dgismobile",
            "ru.gibdd.fines",
            "ru.drom",
            "ru.mos.traffic",
            "ru.yandex.transit",
            "ru.yandex.routes",
            "ru.eapteka",
            "ru.apteka",
            "ru.zdravcity",
            "ru.rigla",
            "ru.gorzdrav",
            "ru.asna",
            "ru.stolichki",
            "ru.yandex.health",
            "ru.sberhealth",
            "ru.emias",
            "ru.perekrestok.app",
            "ru.pyaterochka.app",
            "ru.vkusvill",
            "ru.lenta",
            "ru.auchan",
            "ru.magnit",
            "ru.okeydostavka",
            "ru.metro",
            "ru.dixy",
            "ru.myspar",
            "ru.fresh.app",
            "ru.blagodarya",
            "ru.sberavi",
            "ru.konti",
            "com.neolant.client.lenta",
            "ru.hh.android",
            "ru.superjob.android",
            "ru.cian.main",
            "ru.domclick",
            "ru.profi",
            "ru.youdo",
            "ru.flamp",
            "ru.yandex.general",
            "com.yandex.bank",
            "ru.yoo.money",
            "ru.letobank.Prometheus",
            "ru.otpbank.mobile",
            "ru.bankuralsib.mb.android",
            "ru.belkacredit.mobile",
            "ru.credit365.mobile",
            "ru.credit7.mobile",
            "ru.sovcomcard.halva.v1",
            "ru.tinkoff.investing",
            "ru.tinkoff.sme",
            "ru.alfastrah.app",
            "ru.finassist",
            "ru.gazprombank.android.mobilebank.app",
            "ru.lewis.dbo",
            "com.moex.finuslugi",
            "logo.com.mbanking",
            "net.tandemloop.zone",
            "app.finbareasyzaim.com",
            "app.zzaim.fast",
            "com.doczaimdoc",
            "com.lasddzaimsreal",
            "com.redzaimesonl",
            "easyzaim.and.calculator",
            "ru.nadodeneg.mobile",
            "ru.unlimitedtech.express",
            "ru.vtb.smb",
            "ru.ozon.fintech.finance",
            "ru.nspk.sbpay",
            "ru.gosuslugi.auto",
            "ru.gosuslugi.culture",
            "ru.gosuslugi.goskey",
            "ru.gosuslugi.migrant",
            "ru.gosuslugi.pos",
            "com.uip.gosuslugi2",
            "ru.altarix.mos.pgu",
            "ru.mos.amina.app",
            "ru.mos.ed",
            "ru.mos.ourcity",
            "ru.mos.polls",
            "ru.mosreg.uslugi.mobile.beta",
            "ru.pkd.gosuslugi",
            "ru.rosreestr.mobile",
            "ru.rtlabs.mobile.ebs.gosuslugi.android",
            "ru.fns.billchecker.mobile.android",
            "ru.fns.lkfl",
            "ru.fns.mysign",
            "ru.gnivc.lkip",
            "ru.fgis.mobile",
            "ru.sitesoft.fssp",
            "ru.sigma.gisgkh",
            "io.citizens.security",
            "ru.netvoxlab.mydocapp",
            "ru.csarm.sreda",
            "ru.fanid",
            "ru.trudvsem.mobile",
            "com.bitrix24.android",
            "com.hrlink.app",
            "ru.dit.smartstaff",
            "ru.ozon.fintech.sme",
            "ru.ozon.flex",
            "ru.ozon.hire",
            "ru.ozon.magistral",
            "ru.ozon.profit",
            "ru.sberbank_sbbol",
            "ru.sberbank.sberkids",
            "ru.wb.courier",
            "ru.wildberries.team",
            "ru.x5.key",
            "ru.x5.sphere",
            "com.x5.courierapp",
            "com.magnit.delivery.courier",
            "ru.magnit.hrtest.android",
            "com.taxsee.driver",
            "com.transportation.etrn",
            "team.rtds.checkcontrol",
            "wildberries.business",
            "ru.sbmt.shopper",
            "alot.pro.alotpro.rustore",
            "com.yclients.yplaces",
            "ru.yandex.taximeter",
            "gpm.tnt_premier",
            "com.uma.musicvk",
            "ru.oneme.app",
            "ru.rzd.pass",
            "ru.yandex.telemost",
            "ru.litres.android",
            "com.avito.android",
            "ais.artek",
            "com.DICPlay.DIC",
            "com.prosolutions.cow",
            "ru.ford.corvus",
            "ru.integrics.kirovschool",
            "ru.integrics.mobiled",
            "ru.rostel",
            "ru.tk_sad.baza",
            "com.gnivts.ausn",
            "com.gnivts.selfemployed",
            "com.hintsolutions.donor",
            "com.lenta.lentochka_service",
            "com.yandex.tasks.androidapp",
            "com.example.flutter_sample",
        ).joinToString(",")
    }

    /**
     * Resolved on the first request and then fixed for the life of this instance, so a SIM change
     * only takes effect in a new repository.
     */
    private val baseUrl: String by lazy { getBaseUrl(ctx) }

    /**
     * Fetched on each call rather than held in a field; the platform returns the same instance for
     * the same file name.
     */
    private fun prefs(): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stable per-install id. The first call stores ANDROID_ID, or a random UUID when that is
     * null, and later calls return the stored value even if ANDROID_ID changes.
     */
    private fun deviceId(): String {
        val p = prefs()
        var id = p.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                ?: UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    /**
     * A cold flow with no network access. Each collection emits once: a session when a client id
     * is stored, null otherwise. It also back-fills a placeholder sub_token when that is missing
     * or blank.
     */
    fun ensureDeviceSession(): Flow<DeviceSession?> = flow {
        val p = prefs()
        val clientId = p.getString(KEY_CLIENT_ID, null)
        val subToken = p.getString(KEY_SUB_TOKEN, null)
        if (clientId != null) {
            // If sub_token is missing, write a locally-generated marker.
            if (subToken.isNullOrBlank()) {
                // The value is a local placeholder built from the current epoch millis, not one
                // issued by the backend.
                p.edit().putString(KEY_SUB_TOKEN, "migrated_${System.currentTimeMillis()}").apply()
                Log.i("AppRepository", "Migrated session: wrote sub_token marker for $clientId")
            }
            emit(DeviceSession(deviceId = deviceId(), clientId = clientId))
        } else {
            emit(null)
        }
    }

    /**
     * Reads only preferences and throws when no client id is stored; getDeviceSessionOrNull turns
     * that into null.
     */
    fun getDeviceSession(): DeviceSession {
        val p = prefs()
        val clientId = p.getString(KEY_CLIENT_ID, null)
        if (clientId != null) return DeviceSession(deviceId = deviceId(), clientId = clientId)
        throw RuntimeException("No client ID — user must log in via Client ID + OTP")
    }

    /**
     * Any exception from getDeviceSession becomes null.
     */
    fun getDeviceSessionOrNull(): DeviceSession? = runCatching { getDeviceSession() }.getOrNull()

    private fun registerDevice(): DeviceSession {
        // POST /auth/device. The returned session takes both ids from the response, and a missing
        // field throws JSONException.
        val body = JSONObject().put("device_id", deviceId()).toString()
        val json = post("$baseUrl/auth/device", body)
        return DeviceSession(
            deviceId = json.getString("device_id"),
            clientId = json.getString("client_id")
        )
    }

    /**
     * Requests a tunnel from POST /connect and turns the reply into one primary VpnRuntimeConfig
     * with fallbacks attached. HTTP errors come out of post() as ApiException.
     */
    fun connect(session: DeviceSession, settings: SettingsState): VpnRuntimeConfig {
        val body = JSONObject().apply {
            put("device_id", session.deviceId)
            put("client_id", session.clientId)
            put("protocol", settings.protocol)
            put("split_tunneling", settings.splitTunneling)
            put("kill_switch", settings.killSwitch)
            put("dns_mode", settings.dnsMode)
            put("retry_logic", settings.retryLogic)
            put("turbo_mode", settings.turboMode)
            // A non-numeric override is sent as 443: "8443" gives 8443 and "abc" gives 443. A
            // blank value leaves the field out.
            if (settings.portOverride.isNotBlank()) put("port_override", settings.portOverride.toIntOrNull() ?: 443)
            if (settings.customServer.isNotBlank()) put("custom_server", settings.customServer)
            if (settings.customDns.isNotBlank()) put("custom_dns", settings.customDns)
        }.toString()

        val json = post("$baseUrl/connect", body)
        // A missing config object, session_id or server field throws JSONException out of connect.
        val config = json.getJSONObject("config")
        // The custom DNS is used only when dnsMode is "custom" and a value is set. Every other
        // case, including "custom" with a blank value, uses 1.1.1.1.
        val customDns = if (settings.dnsMode == "custom" && settings.customDns.isNotBlank())
            settings.customDns else "1.1.1.1"

        // uuid and public_key are required and throw when absent. The other fields get defaults,
        // with sni falling back to the server host.
        val primary = VpnRuntimeConfig(
            sessionId = json.getString("session_id"),
            server    = json.getString("server"),
            dnsServer = customDns,
            payload   = mapOf(
                "uuid"       to config.getString("uuid"),
                "public_key" to config.getString("public_key"),
                "short_id"   to config.optString("short_id", ""),
                "sni"        to config.optString("sni", json.getString("server")),
                "port"       to config.optString("port", "443"),
                "flow"       to config.optString("flow", "xtls-rprx-vision"),
                "fp"         to config.optString("fp", "chrome"),
            )
        )

        val nodeConfigs = mutableListOf<VpnRuntimeConfig>()
        // optJSONArray gives null when servers is absent or not an array, which just means there
        // are no fallbacks.
        val serversArr = json.optJSONArray("servers")
        // Entry 0 is skipped, so fallbacks exist only when the array has at least two entries; for
        // example, three entries yield two fallbacks.
        if (serversArr != null && serversArr.length() > 1) {
            for (i in 1 until serversArr.length()) {
                // Each node is built inside runCatching, so an entry without server, uuid,
                // public_key or an integer port is dropped instead of failing the whole connect.
                runCatching {
                    val node = serversArr.getJSONObject(i)
                    nodeConfigs.add(VpnRuntimeConfig(
                        sessionId = json.getString("session_id"),
                        server    = node.getString("server"),
                        dnsServer = customDns,
                        payload   = mapOf(
                            "uuid"       to node.getString("uuid"),
                            "public_key" to node.getString("public_key"),
                            "short_id"   to node.optString("short_id", ""),
                            "sni"        to node.optString("sni", node.getString("server")),
                            "port"       to node.getInt("port").toString(),
                            "flow"       to node.optString("flow", "xtls-rprx-vision"),
                            "fp"         to node.optString("fp", "chrome"),
                        )
                    ))
                }
            }
        }
        // 0 when access_until is absent or cannot be parsed.
        val accessUntilMs = parseAccessUntilMs(json.optString("access_until", ""))
        // When split tunneling is off, the mode is forced to "off" whatever splitMode holds.
        val effectiveSplitMode = if (settings.splitTunneling) settings.splitMode else "off"
        return primary.copy(
            fallbackServers  = nodeConfigs,
            splitMode        = effectiveSplitMode,
            bypassApps       = settings.bypassApps,
            accessUntil      = accessUntilMs,
            accessType       = json.optString("access_type", ""),
        )
    }

    /**
     * GET /status. Blank optional strings become null and unreadable traffic counters become 0.
     * best_port is null when it is absent, JSON null or not an integer.
     */
    fun status(clientId: String): StatusResult {
        val json = get("$baseUrl/status?client_id=${URLEncoder.encode(clientId, "UTF-8")}")
        return StatusResult(
            state               = json.getString("state"),
            expiresAt           = json.optString("expires_at").takeIf { it.isNotBlank() },
            planName            = json.optString("plan_name").takeIf { it.isNotBlank() },
            trafficUsedBytes    = runCatching { json.getLong("traffic_used_bytes") }.getOrDefault(0L),
            trafficLimitBytes   = runCatching { json.getLong("traffic_limit_bytes") }.getOrDefault(0L),
            bestServer          = json.optString("best_server").takeIf { it.isNotBlank() },
            bestUuid            = json.optString("best_uuid").takeIf { it.isNotBlank() },
            bestPublicKey       = json.optString("best_public_key").takeIf { it.isNotBlank() },
            bestShortId         = json.optString("best_short_id").takeIf { it.isNotBlank() },
            bestSni             = json.optString("best_sni").takeIf { it.isNotBlank() },
            bestPort            = runCatching { if (json.has("best_port") && !json.isNull("best_port")) json.getInt("best_port") else null }.getOrNull(),
            graceActive             = json.optBoolean("grace_active", false),
            graceDailyMinutes       = json.optInt("grace_daily_minutes", 15),
            graceRemainingMinutes   = json.optInt("grace_remaining_minutes", 0),
            graceUsedTodayMinutes   = json.optInt("grace_used_today_minutes", 0),
            phoneRequired           = json.optBoolean("phone_required", false),
        )
    }

    /**
     * POST /payment/init. payment_url and qr_payload are null when blank; status and provider are
     * required.
     */
    fun initPayment(clientId: String, provider: String): PaymentResult {
        val body = JSONObject().put("client_id", clientId).put("provider", provider).toString()
        val json = post("$baseUrl/payment/init", body)
        return PaymentResult(
            status     = json.getString("status"),
            provider   = json.getString("provider"),
            paymentUrl = json.optString("payment_url").takeIf { it.isNotBlank() },
            qrPayload  = json.optString("qr_payload").takeIf { it.isNotBlank() }
        )
    }

    /**
     * The first run, detected by a missing s_split key, writes split tunneling on, mode "block"
     * and the default bypass list. Later runs merge the defaults back into the stored list.
     */
    fun loadSettings(): SettingsState {
        val p = prefs()
        if (!p.contains("s_split")) {
            p.edit()
                .putBoolean("s_split", true)
                .putString("s_split_mode", "block")
                .putString("s_bypass", DEFAULT_RUSSIAN_BYPASS_APPS)
                .apply()
        } else {
            val currentBypass = p.getString("s_bypass", "").orEmpty()
            // Builds a set of trimmed, non-blank entries; toMutableSet keeps insertion order, so
            // the user's own entries stay first.
            val merged = currentBypass.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toMutableSet()
            val defaults = DEFAULT_RUSSIAN_BYPASS_APPS.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
            // Writes only when a default is missing, so a stored list "x,y" becomes "x,y" followed
            // by every default. A default the user removed reappears on the next load.
            if (!merged.containsAll(defaults)) {
                merged.addAll(defaults)
                p.edit().putString("s_bypass", merged.joinToString(",")).apply()
            }
        }
        // These fallbacks apply only to keys that are still absent after the step above.
        return SettingsState(
            protocol       = p.getString("s_protocol", "auto") ?: "auto",
            portOverride   = p.getString("s_port", "") ?: "",
            customServer   = p.getString("s_server", "") ?: "",
            splitTunneling = p.getBoolean("s_split", false),
            bypassApps     = p.getString("s_bypass", "") ?: "",
            splitMode      = p.getString("s_split_mode", "block") ?: "block",
            killSwitch     = p.getBoolean("s_kill", false),
            dnsMode        = p.getString("s_dns_mode", "auto") ?: "auto",
            customDns      = p.getString("s_dns", "") ?: "",
            retryLogic     = p.getBoolean("s_retry", true),
            turboMode      = p.getBoolean("s_turbo", false),
        )
    }

    /**
     * Writes every field with apply(), so the change shows in memory at once and reaches disk
     * asynchronously.
     */
    fun saveSettings(s: SettingsState) {
        prefs().edit()
            .putString("s_protocol", s.protocol)
            .putString("s_port", s.portOverride)
            .putString("s_server", s.customServer)
            .putBoolean("s_split", s.splitTunneling)
            .putString("s_bypass", s.bypassApps)
            .putString("s_split_mode", s.splitMode)
            .putBoolean("s_kill", s.killSwitch)
            .putString("s_dns_mode", s.dnsMode)
            .putString("s_dns", s.customDns)
            .putBoolean("s_retry", s.retryLogic)
            .putBoolean("s_turbo", s.turboMode)
            .apply()
    }

    fun isTermsAccepted(): Boolean = prefs().getBoolean("terms_accepted", false)
    fun setTermsAccepted() = prefs().edit().putBoolean("terms_accepted", true).apply()

    // ── 15-min trial session ──────────────────────────────────────────────────
    private val KEY_TRIAL_USED_MS = "trial_used_ms"
    /**
     * Together with KEY_TRIAL_USED_MS this forms the local elapsed-time counter; a non-zero start
     * means a session is being timed right now.
     */
    private val KEY_SESSION_START_MS = "trial_session_start_ms"
    /**
     * The server-side trial deadline and session id, written with commit() and cleared together by
     * clearTrialState.
     */
    private val KEY_TRIAL_ACCESS_UNTIL_MS = "trial_access_until_ms"
    private val KEY_TRIAL_SESSION_ID  = "trial_session_id"

    /**
     * Records a start time only when none is running, so repeated calls do not restart the clock.
     */
    fun startTrialSession() {
        if (prefs().getLong(KEY_SESSION_START_MS, 0L) == 0L)
            prefs().edit().putLong(KEY_SESSION_START_MS, System.currentTimeMillis()).apply()
    }

    /**
     * Adds the running interval to the used total and zeroes the start; calling it again while
     * paused changes nothing.
     */
    fun pauseTrialSession() {
        val start = prefs().getLong(KEY_SESSION_START_MS, 0L)
        if (start > 0L) {
            val elapsed = System.currentTimeMillis() - start
            prefs().edit()
                .putLong(KEY_TRIAL_USED_MS, prefs().getLong(KEY_TRIAL_USED_MS, 0L) + elapsed)
                .putLong(KEY_SESSION_START_MS, 0L)
                .apply()
        }
    }

    /**
     * Includes the interval still running; for example, 300000 ms stored plus a session started 60
     * s ago gives 360000.
     */
    private fun trialUsedMs(): Long {
        val base  = prefs().getLong(KEY_TRIAL_USED_MS, 0L)
        val start = prefs().getLong(KEY_SESSION_START_MS, 0L)
        return base + if (start > 0L) System.currentTimeMillis() - start else 0L
    }

    /**
     * Whole seconds left of the 900-second allowance, never below 0; for example, 600999 ms used
     * counts as 600 s and leaves 300.
     */
    val freeSecondsRemaining: Int
        get() = (FREE_SECONDS_PER_DAY - (trialUsedMs() / 1000L).toInt()).coerceAtLeast(0)

    val freeSecondsUsedToday: Int
        get() = (trialUsedMs() / 1000L).toInt()

    /**
     * Returns epoch milliseconds, or 0 for blank or unparseable input. A result that is not
     * positive counts as a failure and moves on to the next attempt.
     */
    private fun parseAccessUntilMs(raw: String): Long {
        if (raw.isBlank()) return 0L

        fun runCatchingValue(block: () -> Long): Long = try {
            block()
        } catch (_: Exception) {
            0L
        }

        // The first attempt parses the raw ISO-8601 offset timestamp as it is.
        val parsed = runCatchingValue { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
            .takeIf { it > 0L }
            ?: runCatchingValue {
                // The second attempt cuts fractional seconds to three digits; for example,
                // ".1234567+00:00" becomes ".123+00:00".
                val normalized = raw.replace(Regex("""(\.\d{3})\d+"""), "$1")
                OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
            }.takeIf { it > 0L }
            ?: runCatchingValue {
                // The last attempt drops the fraction entirely.
                val noFraction = raw.replace(Regex("""\.\d+"""), "")
                OffsetDateTime.parse(noFraction).toInstant().toEpochMilli()
            }.takeIf { it > 0L }
        return parsed ?: 0L
    }

    /**
     * GET /trial/status for this device. It returns 0 on any non-2xx code, an inactive trial or
     * any exception, and stores trial_session_id when that is positive.
     */
    fun getBackendTrialAccessUntilMs(): Long {
        return try {
            val url = URL("$baseUrl/trial/status?device_id=${deviceId()}")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val code = conn.responseCode
            if (code !in 200..299) return 0L
            val text = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(text)
            if (!json.optBoolean("active", false)) return 0L
            // Saved before the deadline is parsed, so the id is kept even when access_until cannot
            // be read.
            json.optInt("trial_session_id", 0).let { id -> if (id > 0) saveTrialSessionId(id) }
            parseAccessUntilMs(json.optString("access_until", ""))
        } catch (_: Exception) { 0L }
    }

    /**
     * commit() writes synchronously, so the deadline is on disk before this returns.
     */
    fun saveTrialAccessUntil(accessUntilMs: Long) {
        prefs().edit().putLong(KEY_TRIAL_ACCESS_UNTIL_MS, accessUntilMs).commit()
    }

    fun getTrialAccessUntilMs(): Long = prefs().getLong(KEY_TRIAL_ACCESS_UNTIL_MS, 0L)

    fun saveTrialSessionId(sessionId: Int) {
        prefs().edit().putInt(KEY_TRIAL_SESSION_ID, sessionId).commit()
    }

    fun getTrialSessionId(): Int = prefs().getInt(KEY_TRIAL_SESSION_ID, 0)

    fun clearTrialState() {
        prefs().edit()
            .remove(KEY_TRIAL_ACCESS_UNTIL_MS)
            .remove(KEY_TRIAL_SESSION_ID)
            .commit()
        Log.i("AppRepository", "trial_state cleared")
    }

    /**
     * True only when a stored deadline is still in the future; 0, meaning none stored, gives
     * false.
     */
    fun isTrialCurrentlyValid(): Boolean {
        val until = prefs().getLong(KEY_TRIAL_ACCESS_UNTIL_MS, 0L)
        return until > 0L && until > System.currentTimeMillis()
    }

    // ── Cached premium flag ───────────────────────────────────────────────────
    fun isCachedPremium(): Boolean = prefs().getBoolean("cached_premium", false)
    /**
     * Updated by refreshSession and reset by clearLocalSession.
     */
    fun setCachedPremium(premium: Boolean) = prefs().edit().putBoolean("cached_premium", premium).apply()

    /**
     * Logs the account out locally: drops the client id and sub token and resets the premium flag,
     * then clears the trial deadline and session id.
     */
    fun clearLocalSession() {
        prefs().edit()
            .remove(KEY_CLIENT_ID)
            .remove(KEY_SUB_TOKEN)
            .putBoolean("cached_premium", false)
            .commit()
        // Runs after the commit above, as a second, separate commit.
        clearTrialState()
        Log.i("AppRepository", "local_session_cleared")
    }

    /**
     * Shared JSON POST helper. A 2xx body must be a JSON object; any other code throws
     * ApiException with a user-facing message, the status code and the parsed detail.
     */
    private fun post(url: String, body: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        // errorStream can be null or can fail, and either case leaves the text empty instead of
        // throwing.
        val stream = runCatching {
            if (code in 200..299) conn.inputStream else conn.errorStream
        }.getOrNull()
        // With no stream the text is empty, so parseBackendDetail returns "" and the message
        // depends on the status code alone.
        val text = stream?.bufferedReader()?.readText().orEmpty()
        if (code !in 200..299) {
            val detail = parseBackendDetail(text)
            // Tested before the other branches, so a 401, or a detail that mentions invalid,
            // incorrect, otp or credentials, wins. For example, a 404 with detail "invalid id"
            // gets the bad-code message, not the not-found one.
            val isOtpError = code == 401 || detail.contains("invalid", true) || detail.contains("incorrect", true) || detail.contains("otp", true) || detail.contains("credentials", true)
            val message = when {
                isOtpError -> "Неверный код. Запросите новый через /myid в @vpn_provider_bot"
                code == 404 -> "Пользователь не найден. Проверьте ID"
                code == 429 -> "Слишком много попыток. Подождите немного"
                // Must stay before the plain 403 branch, which would otherwise catch
                // device_not_registered.
                code == 403 && detail.contains("device_not_registered") -> "Этот ID уже привязан к другому устройству. Замените устройство через Telegram-бота. Замена доступна 1 раз в 24 часа."
                code == 403 -> "Доступ запрещён. Проверьте ID и код"
                else -> "Ошибка входа. Попробуйте снова"
            }
            throw ApiException(message, code, detail)
        }
        // A 2xx body that is empty or not a JSON object throws JSONException here.
        return JSONObject(text)
    }

    /**
     * A detail object yields its "error" string, a detail string yields itself, and otherwise the
     * top-level "error" is used. Text that is not JSON is returned unchanged.
     */
    private fun parseBackendDetail(rawText: String): String {
        if (rawText.isBlank()) return ""
        return runCatching {
            val json = JSONObject(rawText)
            when {
                json.opt("detail") is JSONObject -> json.getJSONObject("detail").optString("error", "")
                json.has("detail") -> json.optString("detail", "")
                json.has("error") -> json.optString("error", "")
                else -> ""
            }
        }.getOrElse { rawText }
    }

    /**
     * Throws RuntimeException carrying the code and body on any non-2xx reply.
     */
    private fun get(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        val code = conn.responseCode
        // An errorStream of null yields empty text.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        if (code !in 200..299) throw RuntimeException("HTTP $code: $text")
        return JSONObject(text)
    }

    /**
     * Same contract as get(), except that an empty success body, such as a 204 reply, becomes an
     * empty JSONObject.
     */
    private fun delete(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "DELETE"
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        if (code !in 200..299) throw RuntimeException("HTTP $code: $text")
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    // ── Client ID + OTP login ──────────────────────────────────────────────────────
    // POST /auth/login → on success: stores client_id in prefs and returns LoginResult
    fun loginWithOtp(clientId: String, otp: String): LoginResult {
        // Both ids are trimmed before they are sent and stored.
        val body = JSONObject()
            .put("device_id", deviceId())
            .put("client_id", clientId.trim())
            .put("otp", otp.trim())
            .put("platform", "android")
            .put("os_version", Build.VERSION.RELEASE)
            .put("app_version", "3.4")
            .put("device_model", Build.MODEL)
            .toString()
        // post() throws on failure, so the client id and sub token below are stored only after a
        // successful login.
        val json = post("$baseUrl/auth/login", body)
        prefs().edit()
            .putString(KEY_CLIENT_ID, clientId.trim())
            .putString(KEY_SUB_TOKEN, "otp_login_${System.currentTimeMillis()}")
            .apply()
        return LoginResult(
            deviceId        = deviceId(),
            clientId        = clientId.trim(),
            deviceBound     = json.optBoolean("device_bound", false),
            newBinding      = json.optBoolean("new_binding", false),
            deviceSlot      = if (json.has("device_slot")) json.optInt("device_slot") else null,
            isPrimaryDevice = json.optBoolean("is_primary_device", false),
            message         = json.optString("message", ""),
        )
    }

    /** Trial client ID derived from ANDROID_ID. */
    private fun stableAnonClientId(): String {
        // Falls back to deviceId() when ANDROID_ID is null.
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: deviceId()
        val raw = "talririx_trial_v1:$androidId"
        // "a" plus the first 8 SHA-256 bytes as hex, so the id is always 17 characters and the
        // same for the same ANDROID_ID.
        return "a" + MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .take(8)
            .joinToString("", transform = AppRepositoryStableAnonClientIdHashClosure)
    }

    /**
     * Stricter than getDeviceSession: a blank client id also throws, and a missing sub_token is
     * back-filled with a placeholder before returning.
     */
    fun getVpnSession(): DeviceSession {
        val clientId = prefs().getString(KEY_CLIENT_ID, null)
        if (clientId.isNullOrBlank()) {
            Log.w("AppRepository", "getVpnSession: no client_id — login required")
            throw RuntimeException("no_client_id: login required")
        }
        val subToken = prefs().getString(KEY_SUB_TOKEN, null)
        if (subToken.isNullOrBlank()) {
            prefs().edit().putString(KEY_SUB_TOKEN, "migrated_${System.currentTimeMillis()}").apply()
        }
        return DeviceSession(deviceId = deviceId(), clientId = clientId)
    }
    fun getSubToken(): String? = prefs().getString(KEY_SUB_TOKEN, null)

    /**
     * Maps POST /trial/start to a TrialResult. 503 gives Disabled or Unavailable, 403 gives
     * AlreadyUsed, other non-2xx codes give Unavailable, and 2xx gives Success. Reasons fall back
     * to "error_<code>" when the body has no detail.
     */
    fun requestTrialAccess(): TrialResult {
        val body = JSONObject().put("device_id", deviceId()).toString()
        val url = URL("$baseUrl/trial/start")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.outputStream.use { it.write(body.toByteArray()) }

        val code = conn.responseCode
        // A read failure gives an empty body, which then produces the "error_<code>" reasons
        // below.
        val text = runCatching { (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty() }.getOrDefault("")

        if (code == 503) {
            val reason = runCatching { JSONObject(text).getString("detail") }.getOrNull() ?: "error_$code"
            // Only the exact detail "trial_xray_disabled" counts as Disabled.
            return if (reason == "trial_xray_disabled") TrialResult.Disabled(reason) else TrialResult.Unavailable(reason)
        }
        if (code == 403) {
            val reason = runCatching { JSONObject(text).getString("detail") }.getOrNull() ?: "error_$code"
            // Keep the session id and access deadline reported with the refusal.
            runCatching {
                val json = JSONObject(text)
                val sessionId = json.optInt("trial_session_id", 0)
                val accessUntilMs = parseAccessUntilMs(json.optString("access_until", ""))
                if (sessionId > 0) saveTrialSessionId(sessionId)
                if (accessUntilMs > 0L) saveTrialAccessUntil(accessUntilMs)
            }
            return TrialResult.AlreadyUsed(reason)
        }
        if (code !in 200..299) {
            val reason = runCatching { JSONObject(text).getString("detail") }.getOrNull() ?: "error_$code"
            return TrialResult.Unavailable(reason)
        }

        // Unlike the error paths, a success body that is not JSON throws from here.
        val json = JSONObject(text)
        // Defaults to true, so a config is built only when the server explicitly sends false
        // together with a non-null xray_config.
        val configPending = json.optBoolean("config_pending", true)
        // 0 when the response carries no usable access_until.
        val accessUntilMs = parseAccessUntilMs(json.optString("access_until", ""))

        val xrayConfig: VpnRuntimeConfig? = if (!configPending &&
            json.has("xray_config") && !json.isNull("xray_config")) {
            val xc = json.getJSONObject("xray_config")
            val server = xc.optString("server", "")
            VpnRuntimeConfig(
                sessionId = "trial-${json.optInt("trial_session_id")}",
                server    = server,
                dnsServer = "1.1.1.1",
                payload   = mapOf(
                    "uuid"       to xc.getString("uuid"),
                    "public_key" to xc.getString("public_key"),
                    "short_id"   to xc.optString("short_id", ""),
                    "sni"        to xc.optString("sni", server),
                    "port"       to xc.optInt("port", 443).toString(),
                    "flow"       to xc.optString("flow", "xtls-rprx-vision"),
                    "fp"         to xc.optString("fp", "chrome"),
                ),
                accessUntil = accessUntilMs,
                accessType  = "trial",
            )
        } else null

        // 0 when trial_session_id is missing.
        val sessionId = json.optInt("trial_session_id", 0)
        return TrialResult.Success(
            sessionId     = sessionId,
            accessUntilMs = accessUntilMs,
            config        = xrayConfig,
        )
    }

    /**
     * POST /trial/resume. Unlike requestTrialAccess, there is no config_pending check: a config is
     * built whenever xray_config is present.
     */
    fun resumeTrialSession(sessionId: Int): TrialResult {
        val body = JSONObject()
            .put("device_id", deviceId())
            .put("trial_session_id", sessionId)
            .toString()
        val url = URL("$baseUrl/trial/resume")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 12000
        conn.readTimeout = 12000
        conn.outputStream.use { it.write(body.toByteArray()) }

        val code = conn.responseCode
        val text = runCatching {
            (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
        }.getOrDefault("")

        if (code == 404) return TrialResult.Unavailable("session_expired_or_not_found")
        // The reason is built from the code alone, so 500 gives "resume_failed_500"; the body is
        // not inspected.
        if (code !in 200..299) return TrialResult.Unavailable("resume_failed_$code")

        // A 2xx body that is not JSON throws here rather than returning a result.
        val json = JSONObject(text)
        val accessUntilMs = parseAccessUntilMs(json.optString("access_until", ""))

        val xrayConfig: VpnRuntimeConfig? = if (json.has("xray_config") && !json.isNull("xray_config")) {
            val xc = json.getJSONObject("xray_config")
            val server = xc.optString("server", "")
            VpnRuntimeConfig(
                sessionId = "trial-${json.optInt("trial_session_id")}",
                server    = server,
                dnsServer = "1.1.1.1",
                payload   = mapOf(
                    "uuid"       to xc.getString("uuid"),
                    "public_key" to xc.getString("public_key"),
                    "short_id"   to xc.optString("short_id", ""),
                    "sni"        to xc.optString("sni", server),
                    "port"       to xc.optInt("port", 443).toString(),
                    "flow"       to xc.optString("flow", "xtls-rprx-vision"),
                    "fp"         to xc.optString("fp", "chrome"),
                ),
                accessUntil = accessUntilMs,
                accessType  = "trial",
            )
        } else null

        // Keeps the caller's id when the response leaves out trial_session_id.
        return TrialResult.Success(
            sessionId     = json.optInt("trial_session_id", sessionId),
            accessUntilMs = accessUntilMs,
            config        = xrayConfig,
        )
    }

    /** Stop the active trial session on the backend. */
    fun stopTrialSession(sessionId: Int): Boolean {
        // A non-positive id sends only device_id.
        val body = JSONObject()
            .put("device_id", deviceId())
            .apply { if (sessionId > 0) put("trial_session_id", sessionId) }
            .toString()
        // Returns false instead of throwing on any failure, including an ApiException from post().
        return try {
            post("$baseUrl/trial/stop", body)
            Log.i("AppRepository", "trial_stop_result: ok session=$sessionId")
            true
        } catch (e: Exception) {
            Log.w("AppRepository", "trial_stop_result: failed session=$sessionId err=${e.message}")
            false
        }
    }

    /**
     * GET /plans, which expects a top-level JSON array; price_rub may be null and every other
     * field is required.
     */
    fun getMobilePlans(): List<MobilePlan> {
        val url = URL("$baseUrl/plans")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        val code = conn.responseCode
        val text = conn.inputStream.bufferedReader().readText()
        if (code !in 200..299) throw RuntimeException("HTTP $code: $text")
        val arr = JSONArray(text)
        // Each element must be an object with all required fields; one malformed plan throws and
        // fails the whole list.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MobilePlan(
                id = o.getInt("id"),
                name = o.getString("name"),
                priceRub = if (o.isNull("price_rub")) null else o.getDouble("price_rub"),
                maxDevices = o.getInt("max_devices"),
                durationDays = o.getInt("duration_days"),
                trafficLimitBytes = o.getLong("traffic_limit_bytes")
            )
        }
    }

    /**
     * PATCH with the new label. The result is true only for a 2xx code, any exception yields
     * false, and the response body is not read.
     */
    fun renameDevice(clientId: String, targetDeviceId: String, label: String): Boolean {
        return runCatching {
            val body = JSONObject().put("client_id", clientId).put("label", label).toString()
            val conn = URL("$baseUrl/devices/$targetDeviceId/label").openConnection() as HttpURLConnection
            conn.requestMethod = "PATCH"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.outputStream.use { it.write(body.toByteArray()) }
            conn.responseCode in 200..299
        }.getOrDefault(false)
    }

    // ── Multi-device API (client_id based) ───────────────────────────────

    fun getDevices(clientId: String, deviceId: String): DevicesResult {
        // Both query values are URL-encoded. A missing devices array throws, while label defaults
        // to "Android" and limit to 1.
        val json = get("$baseUrl/devices?client_id=${URLEncoder.encode(clientId, "UTF-8")}&device_id=${URLEncoder.encode(deviceId, "UTF-8")}")
        val arr = json.getJSONArray("devices")
        val devices = (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            DeviceInfo(
                deviceId  = obj.getString("device_id"),
                label     = obj.optString("label", "Android"),
                createdAt = obj.optString("created_at", ""),
                isCurrent = obj.optBoolean("is_current", false)
            )
        }
        return DevicesResult(
            devices = devices,
            limit   = json.optInt("limit", 1)
        )
    }

    /**
     * Any HTTP or network failure from delete() becomes false.
     */
    fun removeDevice(clientId: String, targetDeviceId: String): Boolean {
        return runCatching {
            delete("$baseUrl/devices/$targetDeviceId?client_id=${URLEncoder.encode(clientId, "UTF-8")}")
            true
        }.getOrDefault(false)
    }

    fun addFreeSecondsUsed(seconds: Int) { /* no-op */ }

    // ── Session state the ViewModel reads ────────────────────────────────
    fun getClientId(): String = prefs().getString(KEY_CLIENT_ID, null).orEmpty()

    /** The stored client id, else the anonymous trial id. */
    fun resolveEffectiveClientId(): String = getClientId().ifBlank { stableAnonClientId() }

    /** POST /auth/device when no client id is stored yet; true once one is stored. */
    fun registerDeviceFully(): Boolean = getDeviceSessionOrNull() != null || runCatching {
        // Reached only when no client id is stored. The result is commit()'s success, and a failed
        // request or parse yields false.
        val session = registerDevice()
        prefs().edit()
            .putString(KEY_CLIENT_ID, session.clientId)
            .putString(KEY_SUB_TOKEN, "migrated_${System.currentTimeMillis()}")
            .commit()
    }.getOrDefault(false)

    /** A session only while the cached premium flag says the subscription is paid. */
    fun resolvePaidSessionForConnect(): DeviceSession? = getDeviceSessionOrNull()?.takeIf { isCachedPremium() }

    /** GET /status for the stored client; null without a client id or on failure. */
    fun refreshSession(): SessionRefresh? {
        // Returns null without a client id or when the status call fails, and in both cases the
        // cached premium flag is left as it is.
        val clientId = getClientId().ifBlank { return null }
        val s = runCatching { status(clientId) }.getOrNull() ?: return null
        // Only the state "Connected" counts as premium, and the flag is cached whether it is true
        // or false.
        val premium = s.state == "Connected"
        setCachedPremium(premium)
        // With grace active and 7 minutes left this gives "GRACE 7m"; otherwise it is the plan
        // name and expiry joined by " · ", skipping whichever is null.
        val detail = if (s.graceActive) "GRACE ${s.graceRemainingMinutes}m"
            else listOfNotNull(s.planName, s.expiresAt).joinToString(" · ")
        // expiresAtMs gives 0 when expires_at is absent or not in the expected format.
        return SessionRefresh(expiresAtMs(s.expiresAt), premium, detail)
    }

    /**
     * Expects a day, an English short month name and a four-digit year separated by spaces; null
     * or any other format gives 0.
     */
    private fun expiresAtMs(raw: String?): Long = runCatching {
        SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(raw!!)!!.time
    }.getOrDefault(0L)

    /**
     * Any failure yields state "none", inactive, with no plan.
     */
    fun getSubscriptionStatus(): SubscriptionStatus =
        getSubscriptionStatusForClient(getClientId()).getOrDefault(SubscriptionStatus("none", false, null))

    /**
     * Wraps any failure from status() in the Result instead of throwing.
     */
    fun getSubscriptionStatusForClient(clientId: String): Result<SubscriptionStatus> = runCatching {
        val s = status(clientId)
        val active = s.state == "Connected"
        // The state "Connected" is reported as "active"; any other state passes through unchanged.
        SubscriptionStatus(if (active) "active" else s.state, active, s.planName)
    }

    /** Grace seconds the back end grants for the session now ending; 0 = none. */
    fun beginGrace(sessionId: Long, reason: String): Int = runCatching {
        // Converts the server's remaining grace minutes to seconds, so 12 minutes gives 720; no
        // grace or any failure gives 0. sessionId and reason are only logged.
        val s = status(getClientId())
        Log.i("AppRepository", "grace_check session=$sessionId reason=$reason active=${s.graceActive}")
        if (s.graceActive) s.graceRemainingMinutes * 60 else 0
    }.getOrDefault(0)

    fun saveSession(clientId: String, telegramId: String, sessionId: Long, accessUntilMs: Long, isAnonymous: Boolean) {
        // A blank clientId keeps the stored one, and all values are written synchronously with
        // commit().
        prefs().edit()
            .apply { if (clientId.isNotBlank()) putString(KEY_CLIENT_ID, clientId) }
            .putString("telegram_id", telegramId)
            .putLong("session_id", sessionId)
            .putLong("session_access_until_ms", accessUntilMs)
            .putBoolean("is_anonymous", isAnonymous)
            .commit()
    }

    /**
     * Each getter returns its empty or zero default until saveSession has run.
     */
    fun getTelegramId(): String = prefs().getString("telegram_id", null).orEmpty()
    fun getSessionId(): Long = prefs().getLong("session_id", 0L)
    fun getAccessUntilMs(): Long = prefs().getLong("session_access_until_ms", 0L)

    /** The tunnel's own state, for when the back end gives none. */
    fun getSession(): LocalSession =
        LocalSession(if (NexusVpnService.isRunning) SessionStatus.ACTIVE else SessionStatus.DISCONNECTED)

    /** Keeps the trial window a trial request opened, and drops it once the trial has expired. */
    fun persistIntegrityResult(isBlocked: Boolean, hasDeviceLimitExceeded: Boolean, trialState: TrialResult, trialSecondsLeft: Int) {
        // Success stores both the deadline and the session id, Expired clears them, and every
        // other result leaves the stored trial state unchanged.
        when (trialState) {
            is TrialResult.Success -> {
                saveTrialAccessUntil(trialState.accessUntilMs)
                saveTrialSessionId(trialState.sessionId)
            }
            TrialResult.Expired -> clearTrialState()
            else -> {}
        }
    }

    fun loadDevices(): DevicesState {
        // Without a stored client id no request is made; on failure, the exception's message, or a
        // fallback text, becomes the Error.
        val session = getDeviceSessionOrNull() ?: return DevicesState.Error("Нет Client ID: войдите в аккаунт")
        return runCatching { getDevices(session.clientId, session.deviceId) }.fold(
            { DevicesState.Success(it.devices, 0) },
            { DevicesState.Error(it.message ?: "Не удалось загрузить устройства") },
        )
    }
}
