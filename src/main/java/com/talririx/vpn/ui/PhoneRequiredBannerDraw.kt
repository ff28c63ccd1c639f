/*
 * Draw callback that paints a Lime bar down the left edge over the full height.
 */
package com.talririx.vpn.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

object PhoneRequiredBannerDraw : Function1<DrawScope, Unit> {
    /**
     * The width depends on screen density: 4.dp.toPx() gives 8 px at density 2.0.
     */
    override fun invoke(drawScope: DrawScope) {
        // Thin accent bar along the left edge
        drawScope.drawRect(
            color = Lime,
            topLeft = Offset.Zero,
            size = Size(with(drawScope) { 4.dp.toPx() }, drawScope.size.height)
        )
    }
}
