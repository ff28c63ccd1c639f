package com.talririx.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ConnectHeroAnimation(
    state: ConnectHeroState,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // ── Animations ────────────────────────────────────────────────────────────
    // fingerProgress: 0 = apart, 1 = close together / touching
    val fingerProgress = remember { Animatable(0f) }
    val ripple1 = remember { Animatable(0f) }
    val ripple2 = remember { Animatable(0f) }
    val ripple3 = remember { Animatable(0f) }
    val breathe = remember { Animatable(0f) }

    val coroutineScope = rememberCoroutineScope()

    // Restarts on every state change and cancels the previous branch's suspended calls, but
    // coroutines started with coroutineScope.launch keep running until their Animatable is
    // stopped, snapped or re-animated.
    LaunchedEffect(state) {
        when (state) {
            ConnectHeroState.DISCONNECTED -> {
                // Hands move apart
                fingerProgress.animateTo(0f, tween(900, easing = FastOutSlowInEasing))
                // Calm finger breathing on disconnected state
                coroutineScope.launch {
                    // Runs in coroutineScope because an infinite animation never returns; awaited
                    // here, it would hold the effect open. Starts only after the 900 ms finger
                    // move, so leaving DISCONNECTED sooner never starts breathing.
                    breathe.animateTo(
                        1f,
                        infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse)
                    )
                }
            }

            ConnectHeroState.CONNECTING -> {
                // Stop breathing, fingers slide toward each other
                breathe.stop()
                // breathe keeps running from an earlier DISCONNECTED visit because its launch
                // outlives the effect. stop() cancels it and snapTo resets the hand scale to its
                // base size.
                breathe.snapTo(0f)
                // If the state changes mid-slide, cancellation leaves fingerProgress at its
                // current value; CONNECTED then snaps it to 1.
                fingerProgress.animateTo(
                    1f,
                    tween(1600, easing = CubicBezierEasing(0.25f, 0.46f, 0.45f, 0.94f))
                )
            }

            ConnectHeroState.CONNECTED -> {
                // Fingers touching — release connection pulse
                fingerProgress.snapTo(1f)
                // breathe is only stopped here, not reset, so the hand keeps whatever breathing
                // scale it had.
                breathe.stop()

                // Wave 1 — main pulse
                coroutineScope.launch {
                    // Restart mode jumps back to 0 each cycle, so every wave grows outward and
                    // never shrinks back. Each wave starts from 0, not from a value a cut-off visit left.
                    ripple1.snapTo(0f)
                    ripple1.animateTo(1f, infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing)))
                }
                // Wave 2 — 600ms delay
                coroutineScope.launch {
                    // Offsets the three waves by 600 ms and 1200 ms within the 2000 ms cycle so
                    // the rings stay spaced apart.
                    delay(600)
                    ripple2.snapTo(0f)
                    ripple2.animateTo(1f, infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing)))
                }
                // Wave 3 — 1200ms delay
                coroutineScope.launch {
                    delay(1200)
                    ripple3.snapTo(0f)
                    ripple3.animateTo(1f, infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing)))
                }
            }

            ConnectHeroState.DISCONNECTING -> {
                // Stop ripples
                ripple1.animateTo(0f, tween(400))
                ripple2.snapTo(0f)
                ripple3.snapTo(0f)
                // Fingers spring apart
                fingerProgress.animateTo(0f, tween(900, easing = FastOutSlowInEasing))
            }

            else -> { /* no-op */ }
        }
    }

    // ── Colors ────────────────────────────────────────────────────────────────
    val handColor      = Color(0xFF0A0A0A)
    val bgBefore       = Color(0xFFFAFAFA)       // light background
    val rippleColor    = Color(0xFF16A34A)
    val touchGlow      = Color(0xFF22C55E)

    // Remembered so the same source survives recomposition. indication = null shows no press
    // highlight.
    val intSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(bgBefore)
            .clickable(
                interactionSource = intSource,
                indication = null,
                onClick = onTap
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val w  = size.width
            val h  = size.height
            val cx = w / 2f
            val cy = h / 2f
            val fp = fingerProgress.value     // 0 = apart, 1 = close

            // Vertical gap between finger pairs at max separation (bigger = more gap)
            val verticalGap = h * 0.22f * (1f - fp)

            // ── Ripple rings ─────────────────────────────────────────────────
            if (state == ConnectHeroState.CONNECTED && fp >= 0.98f) {
                // Drawn before the hands so the hands stay on top of the rings.
                drawRippleRing(rippleColor, cx, cy, ripple1.value)
                drawRippleRing(rippleColor, cx, cy, ripple2.value)
                drawRippleRing(rippleColor, cx, cy, ripple3.value)

                // Center glow burst when hands touch
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            touchGlow.copy(alpha = 0.22f),
                            Color.Transparent
                        ),
                        center = Offset(cx, cy),
                        radius = w * 0.14f
                    ),
                    radius = w * 0.14f,
                    center = Offset(cx, cy)
                )
            }

            // Subtle center glow in disconnected state (breathing)
            if (state == ConnectHeroState.DISCONNECTED) {
                // breathe from 0 to 1 maps to alpha 0.03 to 0.07.
                val glowAlpha = breathe.value * 0.04f + 0.03f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF0A0A0A).copy(alpha = glowAlpha),
                            Color.Transparent
                        ),
                        center = Offset(cx, cy),
                        radius = w * 0.30f
                    ),
                    radius = w * 0.30f,
                    center = Offset(cx, cy)
                )
            }

            // ── Top hand (fingers point down) ────────────────────────────────
            drawHand(
                cx = cx,
                palmCenterY = cy - verticalGap,
                fingerDir   = 1f,           // fingers extend downward
                gloveColor  = handColor,
                fp          = fp,
                breathe     = breathe.value
            )

            // ── Bottom hand (fingers point up) ───────────────────────────────
            drawHand(
                cx = cx,
                palmCenterY = cy + verticalGap,
                fingerDir   = -1f,          // fingers extend upward
                gloveColor  = handColor,
                fp          = fp,
                breathe     = breathe.value
            )
        }
    }
}

// ── Ripple ring helper ────────────────────────────────────────────────────────
private fun DrawScope.drawRippleRing(
    color: Color,
    cx: Float,
    cy: Float,
    progress: Float
) {
    // Skips waves whose delay has not ended. It also keeps the gradient radius above zero, which
    // Android's RadialGradient rejects.
    if (progress <= 0f) return
    val maxR  = size.width * 0.42f
    val r     = maxR * progress
    // progress 0.5 at width 390 gives r ≈ 81.9 and alpha 0.2, so rings fade out as they grow.
    val alpha = (1f - progress) * 0.4f

    drawCircle(
        color  = color.copy(alpha = alpha),
        radius = r,
        center = Offset(cx, cy),
        style  = Stroke(width = 1.8.dp.toPx())
    )
    // Soft fill glow
    drawCircle(
        brush  = Brush.radialGradient(
            colors = listOf(color.copy(alpha = alpha * 0.15f), Color.Transparent),
            center = Offset(cx, cy),
            radius = r
        ),
        radius = r,
        center = Offset(cx, cy)
    )
}

// ── Hand drawing helper ───────────────────────────────────────────────────────
// fingerDir: 1f = fingers point downward (top hand)
//            -1f = fingers point upward (bottom hand)
// fp: 0 = hands apart, 1 = hands touching
private fun DrawScope.drawHand(
    cx: Float,
    palmCenterY: Float,
    fingerDir: Float,           // +1 = down, -1 = up
    gloveColor: Color,
    fp: Float,                  // 0 = apart, 1 = touching
    breathe: Float              // 0..1 subtle breathing
) {
    // A width of 390 gives s = 1. At 195, every size below is halved.
    val s = size.width / 390f   // scale factor relative to design width

    val palmW  = 96f * s * (1f + breathe * 0.012f)
    val palmH  = 38f * s
    val palmR  = 14f * s        // palm corner radius
    val fingW  = 17f * s        // finger width
    val fingR  = 8f * s         // finger corner radius
    val spread = 4f * s         // gap between neighbouring fingers
    // finger lengths — grow with breathing
    val baseLen = 62f * s * (1f + breathe * 0.012f)

    // Each finger group has 4 fingers — x offsets from center
    val fingCount  = 4
    val gap        = spread
    // At s = 1 this is 4 × 17 + 3 × 4 = 80, so the finger centres sit at −31.5, −10.5, 10.5 and
    // 31.5.
    val totalSpan  = fingW * fingCount + gap * (fingCount - 1)
    val startX     = -totalSpan / 2f

    val fingerXOffsets = List(fingCount) { i ->
        startX + i * (fingW + gap) + fingW / 2f
    }

    // Finger lengths vary: middle longest, outer shorter; longer as hands close in
    val fingerLengths = listOf(
        baseLen * 0.92f,
        baseLen * 1.0f,
        baseLen * 0.97f,
        baseLen * 0.82f
    ).map { len ->
        len * (1f + fp * 0.15f)
    }

    // Thumb — short stubby rounded piece
    val thumbW  = 18f * s
    val thumbH  = 45f * s * (1f + breathe * 0.012f)
    val thumbR  = 9f * s
    // At s = 1 this is −48 − 5.4 = −53.4. The thumb sits left of the palm for both hands.
    val thumbOffX = -palmW / 2f - thumbW * 0.3f
    val thumbOffY = if (fingerDir > 0) -palmH * 0.2f else palmH * 0.2f

    // ── Thumb ─────────────────────────────────────────────────────────────────
    drawRoundRect(
        color   = gloveColor,
        topLeft = Offset(
            cx + thumbOffX - thumbW / 2f,
            if (fingerDir > 0) palmCenterY + thumbOffY
            else palmCenterY - thumbOffY - thumbH
        ),
        size        = Size(thumbW, thumbH),
        cornerRadius = CornerRadius(thumbR)
    )

    // ── Palm ──────────────────────────────────────────────────────────────────
    drawRoundRect(
        color        = gloveColor,
        topLeft      = Offset(cx - palmW / 2f, palmCenterY - palmH / 2f),
        size         = Size(palmW, palmH),
        cornerRadius = CornerRadius(palmR)
    )

    // ── Fingers ───────────────────────────────────────────────────────────────
    fingerXOffsets.forEachIndexed { i, xOff ->
        val len = fingerLengths[i]
        // finger starts at the finger-side edge of the palm
        val startY = if (fingerDir > 0) {
            // Starting spread pixels inside the palm hides the rounded finger corners at the
            // joint.
            palmCenterY + palmH / 2f - spread   // overlap slightly into palm
        } else {
            // The finger's bottom edge lands spread pixels inside the palm's top edge, mirroring
            // the top hand.
            palmCenterY - palmH / 2f + spread - len   // same for bottom hand
        }
        drawRoundRect(
            color        = gloveColor,
            topLeft      = Offset(cx + xOff - fingW / 2f, startY),
            size         = Size(fingW, len),
            cornerRadius = CornerRadius(fingR)
        )
    }
}
