/*
 * Renders a full-screen Compose demo of the logo. A blue-to-dark gradient backdrop carries
 * drifting lime and white washes. A 292dp stage fades in, grows to full size, then keeps breathing
 * and rocking while a Canvas draws a glow, a highlight and an expanding halo ring behind the logo
 * image, with caption text below. Two one-shot Animatables start once when the screen enters
 * composition, and four looping values from one infinite transition run for as long as it stays.
 * The draw, layer and alpha modifiers read these values to animate every frame.
 */
package com.talririx.vpn.ui.preview

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talririx.vpn.R

private val TalririxBlue = Color(0xFF0057FF)

/**
 * Unlike the other palette colors this one is internal rather than private, so code elsewhere in
 * the module can reference it, and any change here reaches those uses too.
 */
internal val TalririxLime = Color(0xFFCCFF00)
private val TalririxDark = Color(0xFF04040A)
private val TalririxWhite = Color(0xFFFFFFFF)

@Composable
fun TalririxLogoAnimationPreviewScreen() {
    // Fade-in progress from 0 to 1, used as the stage alpha so the logo appears over 900ms.
    val reveal = remember { Animatable(0f) }
    // Starts at 0.86 so the stage begins at 86% size and grows to full over 1100ms; it multiplies
    // the breathing scale rather than replacing it.
    val settle = remember { Animatable(0.86f) }

    // A single transition owns all four loops; their periods (3200, 7600, 3000, 4200ms) differ, so
    // the motions drift out of phase instead of pulsing together.
    val transition = rememberInfiniteTransition(label = "talririx-logo-preview")

    // Reverse mode runs 0 to 1 and back, a full breath every 6400ms; it feeds the stage scale,
    // glow radius and glow alpha.
    val breath by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breath"
    )

    // Rotation in degrees for the stage; one full left-right-left swing takes 15.2 seconds.
    val tilt by transition.animateFloat(
        initialValue = -3.8f,
        targetValue = 3.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(7600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "tilt"
    )

    // Restart mode jumps from 1 back to 0 every 3000ms, so the halo repeats as an outward pulse
    // rather than shrinking back.
    val halo by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "haloPhase"
    )

    // Signed offset factor from -1 to 1 that slides the background glow and the canvas highlight
    // sideways.
    val shimmer by transition.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "waveShift"
    )

    // Kept in its own LaunchedEffect because animateTo suspends; in one block the settle would
    // only start after the fade finished. Keyed on Unit, it runs once per entry into composition,
    // not on recomposition.
    LaunchedEffect(Unit) {
        reveal.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
    }

    LaunchedEffect(Unit) {
        settle.animateTo(1f, tween(1100, easing = FastOutSlowInEasing))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        TalririxBlue,
                        TalririxBlue.copy(alpha = 0.96f),
                        TalririxDark
                    )
                )
            )
            .drawBehind {
                // Horizontal drift of the lime wash: on a 400px-wide screen it swings between
                // -64px and +64px.
                val waveOffset = size.width * 0.16f * shimmer

                // Soft lime glow centered a little above the middle, at 42% of the height, with a
                // radius of 36% of the shorter side.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            TalririxLime.copy(alpha = 0.10f),
                            Color.Transparent
                        ),
                        center = Offset(size.width * 0.50f + waveOffset, size.height * 0.42f),
                        radius = size.minDimension * 0.36f
                    )
                )

                // Static faint white band running diagonally from upper left to lower right; it
                // reads no animated value.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            TalririxWhite.copy(alpha = 0.05f),
                            Color.Transparent
                        ),
                        start = Offset(size.width * 0.08f, size.height * 0.34f),
                        end = Offset(size.width * 0.92f, size.height * 0.60f)
                    )
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The graphicsLayer scale and rotation change only drawing, not layout, so the stage
            // keeps its 292dp slot and the text below never moves while it breathes or tilts.
            Box(
                modifier = Modifier
                    .size(292.dp)
                    .graphicsLayer {
                        // Breath adds at most 3.5%: at settle 0.86 and breath 0 the scale is 0.86,
                        // and at settle 1 and breath 1 it is 1.035.
                        val breathingScale = 1f + (breath * 0.035f)
                        scaleX = settle.value * breathingScale
                        scaleY = settle.value * breathingScale
                        rotationZ = tilt
                    }
                    .alpha(reveal.value),
                contentAlignment = Alignment.Center
            ) {
                Canvas(
                    modifier = Modifier.fillMaxSize()
                ) {
                    val center = Offset(size.width / 2f, size.height / 2f)

                    // Glow radius grows from 30% to 33% of the shorter side; on an 876px canvas
                    // that is about 262.8px to 289.1px.
                    val glowRadius = size.minDimension * (0.30f + breath * 0.03f)
                    // Expanding ring that fades out as it grows
                    val haloRadius = size.minDimension * (0.40f + halo * 0.16f)
                    // The alpha falls from 0.20 to 0 as the ring reaches its widest (40% to 56% of
                    // the shorter side), so the jump back to the small ring on restart is
                    // invisible.
                    val haloAlpha = (1f - halo) * 0.20f

                    // The gradient radius matches the circle radius, so the lime fades to
                    // transparent exactly at the circle's edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                TalririxLime.copy(alpha = 0.28f + (breath * 0.08f)),
                                TalririxLime.copy(alpha = 0.10f),
                                Color.Transparent
                            ),
                            center = center,
                            radius = glowRadius
                        ),
                        radius = glowRadius,
                        center = center
                    )

                    // Highlight plate spanning 25% to 75% of the width and 18% to 36% of the
                    // height; its gradient center sits at 32% height and slides by up to 10% of
                    // the width with the shimmer.
                    drawRoundRect(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                TalririxWhite.copy(alpha = 0.12f),
                                Color.Transparent
                            ),
                            center = Offset(
                                x = center.x + (size.width * 0.10f * shimmer),
                                y = center.y - (size.height * 0.18f)
                            ),
                            radius = size.minDimension * 0.22f
                        ),
                        topLeft = Offset(size.width * 0.25f, size.height * 0.18f),
                        size = Size(size.width * 0.5f, size.height * 0.18f),
                        cornerRadius = CornerRadius(size.width * 0.09f)
                    )

                    // Outer halo ring drawn as a thin stroke, so only the outline shows and the
                    // logo area stays clear.
                    drawCircle(
                        color = TalririxLime.copy(alpha = haloAlpha),
                        radius = haloRadius,
                        center = center,
                        style = Stroke(width = 1.4.dp.toPx())
                    )

                    // Inner echo ring at 90% of the halo radius with 45% of its alpha, fading in
                    // step with the outer ring.
                    drawCircle(
                        color = TalririxWhite.copy(alpha = haloAlpha * 0.45f),
                        radius = haloRadius * 0.90f,
                        center = center,
                        style = Stroke(width = 0.8.dp.toPx(), cap = StrokeCap.Round)
                    )
                }

                // Plate behind the logo, at most 220dp wide; the clip comes before the background
                // so the faint fill takes the rounded shape.
                Box(
                    modifier = Modifier
                        .widthIn(max = 220.dp)
                        .clip(RoundedCornerShape(32.dp))
                        .background(TalririxWhite.copy(alpha = 0.03f)),
                    contentAlignment = Alignment.Center
                ) {
                    // ContentScale.Fit keeps the wordmark's aspect ratio inside the padded plate.
                    Image(
                        painter = painterResource(id = R.drawable.talririx_logo_long),
                        contentDescription = "Talririx logo",
                        modifier = Modifier
                            .padding(horizontal = 24.dp, vertical = 20.dp)
                            .drawBehind {},
                        contentScale = ContentScale.Fit
                    )
                }
            }

            Spacer(modifier = Modifier.height(28.dp))

            Text(
                text = "Premium logo motion preview",
                color = TalririxWhite.copy(alpha = 0.96f),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.2.sp
            )

            Spacer(modifier = Modifier.height(10.dp))

            // The 280dp width cap makes the description wrap into a centered block instead of one
            // long line.
            Text(
                text = "Reveal, soft pulse and lime halo on the existing Talririx wordmark. Preview only, no app integration.",
                modifier = Modifier.widthIn(max = 280.dp),
                color = TalririxWhite.copy(alpha = 0.74f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )

            Spacer(modifier = Modifier.height(22.dp))

            // Pill label: the clip before the background gives the fill its circle shape, and the
            // padding after the background places the text inside the fill.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(TalririxWhite.copy(alpha = 0.08f))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(
                    text = "Compose demo screen",
                    color = TalririxWhite.copy(alpha = 0.88f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.5.sp
                )
            }
        }
    }
}

/**
 * Private preview that only renders the screen in the IDE's Compose preview; app code cannot call
 * it.
 */
@Preview
@Composable
private fun TalririxLogoAnimationPreviewScreenPreview() {
    TalririxLogoAnimationPreviewScreen()
}
