/*
 * Renders a full-screen connection hero: a 200dp circular button with a tinted logo, centred over
 * a pale background. The button's gradient, border, inner blurred ring and logo tint are picked
 * from vpnStatus and from whether it is being pressed. One MutableInteractionSource is shared by
 * the press-state collector and clickable, so a single touch drives both the colours and the tap
 * callback. While the status is "Connecting", a full-size Canvas draws three expanding, fading
 * blurred circles driven by one infinite 0..1 animation. All rings and halos are drawn through the
 * native Android canvas with a BlurMaskFilter Paint.
 */
package com.talririx.vpn.ui

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.talririx.vpn.R

// ----------------------------------------------------------------------------
// PALETTE : dégradés du bouton selon l'état
// ----------------------------------------------------------------------------
private val GradientRest = Brush.verticalGradient(0f to Color(0xFFFDFDFD), 0.2f to Color(0xFFFFFFFF), 1f to Color(0xFFD8D9DB))
/**
 * Pressed gradient runs darkest at the top and lightest at the bottom, so a press reads as sunken.
 */
private val GradientPress = Brush.verticalGradient(0f to Color(0xFFCECFD1), 0.6f to Color(0xFFEEEEEF), 1f to Color(0xFFFDFDFD))
/**
 * Yellow-green gradient, used only when vpnStatus is exactly "Connected".
 */
private val GradientOn = Brush.verticalGradient(0f to Color(0xFFEEFF6A), 0.2f to Color(0xFFDAFF01), 1f to Color(0xFFADCC00))

/**
 * vpnStatus is compared against exact, case-sensitive strings. Any other value, including an empty
 * one, gives the resting look with no waves.
 */
@Composable
fun VideoConnectHero(
    vpnStatus: String,
    hasTraffic: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isConnected = vpnStatus == "Connected"
    val isConnecting = vpnStatus == "Connecting"

    // État local : le bouton est-il pressé par le doigt ?
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true when a press starts and false on release or cancel, which recomposes and
    // re-evaluates the palette below.
    val isPressed by interactionSource.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current

    // Boucle infinie pour l'effet d'onde quand la connexion est en cours
    val infiniteTransition = rememberInfiniteTransition(label = "wave")
    // Rises linearly from 0 to 1 over 1800 ms, then jumps back to 0. The transition keeps running
    // in every state; only the Canvas below reads it, and only while connecting.
    val master by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "m"
    )

    // Palette selon l'état
    val targetGradient = when {
        // Connected is checked first, so pressing an already connected button leaves its green
        // gradient unchanged.
        isConnected -> GradientOn
        isPressed -> GradientPress
        else -> GradientRest
    }
    // Same priority as the gradient: connected wins over pressed, and pressed wins over rest.
    val targetRingColor = when {
        isConnected -> Color(0xFF8EAA00)
        isPressed -> Color(0xFFABACAE)
        else -> Color(0xFFC4C5C7)
    }
    val targetLogoColor = when {
        isConnected -> Color(0xFF3A5000)
        isPressed -> Color(0xFF4A4A4A)  // Gris foncé quand pressé
        else -> Color(0xFF606060)       // Gris au repos
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF4F4F6)),
        contentAlignment = Alignment.Center
    ) {
        // === ONDE DE CONNEXION (cercles pulsants autour du bouton pendant Connecting) ===
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (isConnecting) {
                // Three phases spaced a third apart. For example, master 0.8 gives 0.8, 0.133 and
                // 0.467, so a new wave starts as the oldest one fades out.
                for (p in listOf(master, (master + 0.333f) % 1f, (master + 0.667f) % 1f)) {
                    val nativeCanvas = drawContext.canvas.nativeCanvas
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // Waves start at 37% of the smaller side and grow by up to 24% more. On a 400
                    // px wide canvas, p = 0.5 gives 148 + 48 = 196 px.
                    val baseR = size.minDimension * 0.37f
                    val growR = size.minDimension * p * 0.24f

                    nativeCanvas.drawCircle(
                        cx, cy, baseR + growR,
                        Paint().apply {
                            isAntiAlias = true
                            // Alpha falls as the wave grows: p = 0 gives 127, p = 0.5 gives 63,
                            // and p near 1 gives about 0. The circle fades out as it reaches its
                            // widest.
                            color = android.graphics.Color.argb(((1f - p) * 0.5f * 255).toInt(), 206, 207, 209)
                            style = Paint.Style.STROKE
                            strokeWidth = 2.dp.toPx()
                            // The 7dp blur is wider than the 2dp stroke, so each wave shows as a
                            // soft glow rather than a crisp line.
                            maskFilter = BlurMaskFilter(
                                7.dp.toPx(),
                                BlurMaskFilter.Blur.NORMAL
                            )
                        }
                    )
                }
            }
        }

        // === BOUTON CLIQUABLE ===
        Box(
            modifier = Modifier
                .size(200.dp)
                .drawBehind {
                    // Halo diffus autour du bouton (anneau translucide + flou)
                    val ringR = size.minDimension / 2f
                    // This drawBehind sits before clip(CircleShape) in the chain, so the halo at
                    // ringR + 20dp is not clipped and spills outside the 200dp box.
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // The halo's alpha and pink colour are the same in every state.
                    val ringAlpha = 0.12f

                    val hoverColor = Color(0xFFFFB0C7)

                    // Cercle extérieur flouté (couleur translucide)
                    drawContext.canvas.nativeCanvas.drawCircle(
                        cx, cy, ringR + 20.dp.toPx(),
                        android.graphics.Paint().apply {
                            isAntiAlias = true
                            color = hoverColor.copy(alpha = ringAlpha).toArgb()
                            style = android.graphics.Paint.Style.STROKE
                            strokeWidth = 14.dp.toPx()
                            maskFilter = android.graphics.BlurMaskFilter(
                                10.dp.toPx(),
                                android.graphics.BlurMaskFilter.Blur.NORMAL
                            )
                        }
                    )
                }
                .clip(CircleShape)
                .background(targetGradient)
                .border(1.dp, targetRingColor, CircleShape)
                .drawWithContent {
                    // Background and border are drawn by earlier modifiers. drawContent draws the
                    // logo child, and the ring below is then painted on top of it.
                    drawContent()
                    // Anneau extérieur flouté, par-dessus le border du Box
                    val ringR = size.minDimension / 2f
                    val cx = size.width / 2f
                    val cy = size.height / 2f

                    // Clip temporaire au disque du Box pour que le flou de l'anneau ne déborde pas
                    val circlePath = Path().apply {
                        // The oval covers the full box, so the Intersect clip keeps the blurred
                        // ring inside the circular disc.
                        addOval(Rect(0f, 0f, size.width, size.height))
                    }

                    clipPath(circlePath, clipOp = ClipOp.Intersect) {

                        // - Connecté : anneau vert-jaune
                        // - Bouton pressé : anneau gris, plus large
                        // - Repos : anneau gris clair
                        if (isConnected) {

                            // With a 3dp stroke centred 1.5dp inside the edge, the ring spans
                            // ringR − 3dp to ringR. On the 200dp button that is 97dp to 100dp,
                            // just inside the border.
                            drawContext.canvas.nativeCanvas.drawCircle(
                                cx, cy, ringR - 1.5.dp.toPx(),
                                android.graphics.Paint().apply {
                                    isAntiAlias = true
                                    color = Color(0xFF8EAA00).toArgb()
                                    style = android.graphics.Paint.Style.STROKE
                                    strokeWidth = 3f.dp.toPx()
                                    maskFilter = android.graphics.BlurMaskFilter(
                                        3f.dp.toPx(),
                                        android.graphics.BlurMaskFilter.Blur.NORMAL
                                    )
                                }
                            )

                        } else if (isPressed) {

                            // The pressed ring is centred 1dp inside with a 6dp stroke, spanning
                            // ringR − 4dp to ringR + 2dp. The outer 2dp is clipped, leaving a
                            // wider, darker band than at rest.
                            drawContext.canvas.nativeCanvas.drawCircle(
                                cx, cy, ringR - 1.dp.toPx(),
                                android.graphics.Paint().apply {
                                    isAntiAlias = true
                                    color = Color(0xFF909090).toArgb()
                                    style = android.graphics.Paint.Style.STROKE
                                    strokeWidth = 6f.dp.toPx()
                                    maskFilter = android.graphics.BlurMaskFilter(
                                        6f.dp.toPx(),
                                        android.graphics.BlurMaskFilter.Blur.NORMAL
                                    )
                                }
                            )
                        } else {

                            // Resting ring uses the same geometry as the connected one, only in
                            // light grey.
                            drawContext.canvas.nativeCanvas.drawCircle(
                                cx, cy, ringR - 1.5.dp.toPx(),
                                android.graphics.Paint().apply {
                                    isAntiAlias = true
                                    color = Color(0xFFCECFD1).toArgb()
                                    style = android.graphics.Paint.Style.STROKE
                                    strokeWidth = 3.dp.toPx()
                                    maskFilter = android.graphics.BlurMaskFilter(
                                        3.dp.toPx(),
                                        android.graphics.BlurMaskFilter.Blur.NORMAL
                                    )
                                }
                            )

                        }
                    }
                }
                // === FEEDBACK TACTILE + CLIC ===
                // indication = null supprime le ripple carré.
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        // Feedback haptique unique au relâchement
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onTap()
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The tint follows targetLogoColor, so the logo darkens when pressed and turns dark
            // green when connected. contentDescription is null, so accessibility services do not
            // announce it.
            Image(
                painter = painterResource(R.drawable.talririx_s),
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                colorFilter = ColorFilter.tint(targetLogoColor)
            )
        }
    }
}
