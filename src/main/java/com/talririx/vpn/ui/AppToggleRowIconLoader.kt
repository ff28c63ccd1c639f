/*
 * Turns an installed package's icon into a Compose bitmap and publishes it through the shared icon
 * state, so the row recomposes once load() finishes.
 */
package com.talririx.vpn.ui

import androidx.compose.ui.graphics.asImageBitmap

/** Draws an app icon into a 64x64 Compose bitmap; stores null if that fails. */
internal class AppToggleRowIconLoader(
    private val context: android.content.Context,
    private val entry: AppEntry,
    private val iconState: androidx.compose.runtime.MutableState<androidx.compose.ui.graphics.ImageBitmap?>,
) {
    fun load() {
        iconState.value =
            runCatching {
                val drawable = context.packageManager.getApplicationIcon(entry.packageName)
                val bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(bitmap)
                // Drawable bounds start empty, so without this nothing would be drawn; the icon is
                // stretched to fill all 64x64 pixels.
                drawable.setBounds(0, 0, 64, 64)
                drawable.draw(canvas)
                bitmap.asImageBitmap()
            }.getOrNull()
    }
}
