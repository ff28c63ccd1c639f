/*
 * Draws one centred circle in TalririxLime at 0.08 alpha, with a radius of 0.72 times the larger
 * canvas side; on a 100×80 canvas, for example, the radius is 72.
 */
package com.talririx.vpn.ui.preview

import androidx.compose.ui.graphics.drawscope.DrawScope

internal object SafyraLogoAnimationPreviewGlow : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        scope.drawCircle(
            color = TalririxLime.copy(alpha = 0.08f),
            radius = scope.size.maxDimension * 0.72f,
            center = scope.center,
        )
    }
}
