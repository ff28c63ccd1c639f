/*
 * Callback that opens a fixed web link through a VIEW intent, without the dismiss step that
 * DismissAndOpenTelegramBot runs first.
 */
package com.talririx.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenTelegramBot(
    private val ctx: Context,
) : Function0<Unit> {
    override fun invoke() {
        ctx.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://t.me/ExampleVpnBot")))
        return
    }
}
