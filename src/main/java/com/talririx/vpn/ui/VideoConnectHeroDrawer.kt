/*
 * Draws a blurred glow around the largest circle that fits the draw area by stroking four
 * light-grey rings onto the platform canvas, each with its own vertical shift, blur and extra
 * radius.
 */
package com.talririx.vpn.ui

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

private val VideoConnectHeroDrawer: DrawScope.() -> Unit = {
    val radius = size.minDimension / 2f
    val centerX = size.width / 2f
    val centerY = size.height / 2f
    drawGlowRing(centerX, centerY, radius, 4.dp.toPx(), 2.dp.toPx(), 1.dp.toPx(), Color(0xFFFCFCFC))
    drawGlowRing(centerX, centerY, radius, 5.dp.toPx(), 5.dp.toPx(), 0f, Color(0xFFD6D7D9))
    drawGlowRing(centerX, centerY, radius, -6.dp.toPx(), 10.dp.toPx(), 0f, Color(0xFFCECFD1))
    drawGlowRing(centerX, centerY, radius, -9.dp.toPx(), 10.dp.toPx(), 0f, Color(0xFFFEFEFE))
}

private fun DrawScope.drawGlowRing(
    centerX: Float,
    centerY: Float,
    radius: Float,
    offsetY: Float,
    blur: Float,
    ringRadius: Float,
    color: Color,
) {
    val paint = Paint().apply {
        isAntiAlias = true
        this.color = color.toArgb()
        style = Paint.Style.STROKE
        // The stroke is twice the blur, so a 10 px blur gives a 20 px band before feathering.
        strokeWidth = blur * 2f
        // BlurMaskFilter only works on an android.graphics.Paint, which is why this draws on the
        // native canvas.
        maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
    }
    drawContext.canvas.nativeCanvas.drawCircle(
        centerX,
        centerY + offsetY,
        radius + ringRadius,
        paint,
    )
}
