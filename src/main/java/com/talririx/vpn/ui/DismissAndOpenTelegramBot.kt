/*
 * Callback that runs the dismiss action first and then asks the system to open a fixed web link
 * through a VIEW intent.
 */
package com.talririx.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class DismissAndOpenTelegramBot(
    private val onDismiss: () -> Unit,
    private val ctx: Context,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
        ctx.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://t.me/ExampleVpnBot")))
        return
    }
}
