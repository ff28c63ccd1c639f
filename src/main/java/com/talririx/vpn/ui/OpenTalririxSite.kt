/*
 * Callback that asks the system to open a fixed website through a VIEW intent started on the given
 * context.
 */
package com.talririx.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenTalririxSite(
    private val ctx: Context,
) : Function0<Unit> {
    override fun invoke() {
        ctx.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://vpn-site.example")))
        return
    }
}
