package com.talririx.vpn.data

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

private const val PREFS = "talririx_prefs"
private const val KEY_DEVICE_ID = "device_id"
private const val KEY_CLIENT_ID = "client_id"
private const val KEY_SUB_TOKEN = "sub_token"

private const val BOT_baseUrl = "https://api.vpn-service.example"

private fun getBaseUrl(ctx: Context): String {
    return try {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountry = tm.simCountryIso?.lowercase(Locale.ROOT) ?: ""
        val netCountry = tm.networkCountryIso?.lowercase(Locale.ROOT) ?: ""
        // The network country counts only when the SIM country is empty; a non-"ru" SIM wins over
        // a "ru" network.
        if (simCountry == "ru" || (simCountry.isEmpty() && netCountry == "ru")) {
            "https://ru.vpn-service.example/api/v1/mobile"
        } else {
            "$BOT_baseUrl/api/v1/mobile"
        }
    } catch (_: Exception) {
        "$BOT_baseUrl/api/v1/mobile"
    }
}
