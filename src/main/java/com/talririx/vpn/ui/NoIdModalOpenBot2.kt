/*
 * Callback that opens a fixed bot link through an ACTION_VIEW intent.
 */
package com.talririx.vpn.ui

import android.content.Intent
import android.net.Uri

class NoIdModalOpenBot2(private val ctx: android.content.Context) : Function0<Unit> {
    override fun invoke() {
        // Throws ActivityNotFoundException when no installed app can handle the link.
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://t.me/example_vpn_bot")
            )
        )
    }
}
