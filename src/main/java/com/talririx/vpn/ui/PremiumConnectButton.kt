/*
 * Draws an animated circular connect button whose look follows four flags: connected, connecting,
 * error and idle, with connected winning over the others wherever the code picks a case. One
 * muted, looping video player is created at first composition, shown through a SurfaceView inside
 * the button, sped up or slowed down by state, and released when the button leaves composition. A
 * single infinite transition drives every looping motion (breathing, floating, ring spin, dots),
 * while state-driven values such as the accent color, border alpha and logo size animate toward
 * new targets on each change. Layers stack from back to front: glow canvas, spinner or halo ring,
 * then the clipped button with video, tint, logo and label.
 */
package com.talririx.vpn.ui

import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.talririx.vpn.R
import kotlinx.coroutines.launch

@Composable
fun PremiumConnectButton(
    isConnected: Boolean,
    isConnecting: Boolean,
    isError: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val t = rememberInfiniteTransition(label = "premium")
    val scope = rememberCoroutineScope()

    // The player is remembered with no key, so it is built, prepared and started once per
    // composition entry. The volume is 0, and the repeat mode loops the clip with no end.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://${context.packageName}/raw/orb_connect")))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            prepare()
            play()
        }
    }
    // Releasing here pairs with the remember above; the player must not be used after this
    // composable is disposed.
    DisposableEffect(Unit) { onDispose { player.release() } }
    // Connecting is checked first, so it runs at 1.8x even if connected is also set. Error and
    // idle both fall through to 1.0x.
    LaunchedEffect(isConnecting, isConnected) {
        player.setPlaybackSpeed(
            when {
                isConnecting -> 1.8f
                isConnected -> 0.7f
                else -> 1.0f
            }
        )
    }

    val breathe by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breath"
    )
    val float by t.animateFloat(
        -1f, 1f,
        infiniteRepeatable(tween(3200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "float"
    )
    val glimmer by t.animateFloat(
        -1.8f, 1.8f,
        infiniteRepeatable(tween(4000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "logoRot"
    )
    val ringA by t.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1600, easing = LinearEasing)),
        label = "ring1"
    )
    val ringB by t.animateFloat(
        360f, 0f,
        infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "ring2"
    )
    val particle by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2200, easing = LinearEasing)),
        label = "particle"
    )
    val glowBreathe by t.animateFloat(
        0.35f, 0.6f,
        infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "activeGlow"
    )
    // Press scale starts at 1 and is only moved by the click handler; it is read inside
    // graphicsLayer, so each frame updates the layer without recomposing.
    val press = remember { Animatable(1f) }

    // The accent is white while connecting or idle, and connected wins over error when both are
    // set. Changes crossfade over 700 ms.
    val accent by animateColorAsState(
        targetValue = when {
            isConnected -> Color(0xFF22C55E)
            isError -> Color(0xFFEF4444)
            else -> Color(0xFFFFFFFF)
        },
        animationSpec = tween(700, easing = FastOutSlowInEasing), label = "glowColor"
    )
    // The error state falls into the else branch and gets the idle 0.14. While connecting the
    // border fades out fully.
    val borderAlpha by animateFloatAsState(
        targetValue = when {
            isConnected -> 0.50f
            isConnecting -> 0f
            else -> 0.14f
        },
        animationSpec = tween(500), label = "borderAlpha"
    )
    // Breathing scale applies only when idle, ranging from 1.0 to 1.018; for example, breathe 0.5
    // gives 1.009.
    val breathScale = if (!isConnecting && !isConnected && !isError) 1f + breathe * 0.018f else 1f

    // Inverts the RGB channels and keeps alpha
    val monoFilter = ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
        -1f, 0f, 0f, 0f, 255f,
        0f, -1f, 0f, 0f, 255f,
        0f, 0f, -1f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f
    )))

    Box(modifier = modifier.size(260.dp), contentAlignment = Alignment.Center) {

        Canvas(Modifier.matchParentSize()) {
            val center = Offset(size.width / 2f, size.height / 2f)
            // Glow radii are derived from this fixed 120dp, not from the canvas size.
            val btnR = 120.dp.toPx()

            if (isConnected) {
                // drawCircle with no radius fills the inscribed circle of the 260dp canvas
                // (130dp). The gradient radius of 156dp therefore reaches past the drawn edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(accent.copy(alpha = 0.28f * glowBreathe), accent.copy(alpha = 0.07f), Color.Transparent),
                        center, btnR * 1.3f
                    )
                )
            } else if (isConnecting) {
                // The pulse alpha runs from 0.09 to 0.16, and the gradient radius runs from 132dp
                // to about 151dp as breathe goes from 0 to 1.
                val pulse = 0.09f + breathe * 0.07f
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0xFFCCDDFF).copy(alpha = pulse), Color.Transparent),
                        center, btnR * (1.1f + breathe * 0.18f)
                    )
                )
            } else {
                // The idle glow is faint (alpha 0.04 to 0.07), and its radius breathes between
                // 105.6dp and 120dp.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.04f + breathe * 0.03f), Color.Transparent),
                        center, btnR * (0.88f + breathe * 0.12f)
                    )
                )
            }
        }

        if (isConnecting) {
            Canvas(Modifier.size(220.dp)) {
                val c = Offset(size.width / 2f, size.height / 2f)
                // The outer ring radius is 110dp − 4dp = 106dp; the inner ring below sits 9dp
                // further in, at 97dp.
                val r1 = size.minDimension / 2f - 4.dp.toPx()
                // rotate also turns the sweep gradient, so the bright middle of the gradient
                // travels with the arc. ringA turns one way every 1.6 s and ringB turns the other
                // way every 2.4 s.
                rotate(ringA, c) {
                    drawArc(
                        brush = Brush.sweepGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.75f), Color.Transparent), c),
                        startAngle = 0f, sweepAngle = 220f, useCenter = false,
                        topLeft = Offset(c.x - r1, c.y - r1), size = Size(r1 * 2, r1 * 2),
                        style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
                val r2 = r1 - 9.dp.toPx()
                rotate(ringB, c) {
                    drawArc(
                        brush = Brush.sweepGradient(listOf(Color.Transparent, Color(0xFFBBCCFF).copy(alpha = 0.45f), Color.Transparent), c),
                        startAngle = 0f, sweepAngle = 140f, useCenter = false,
                        topLeft = Offset(c.x - r2, c.y - r2), size = Size(r2 * 2, r2 * 2),
                        style = Stroke(width = 0.9.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            }
        }

        if (isConnected) {
            Canvas(Modifier.size(210.dp)) {
                val c = Offset(size.width / 2f, size.height / 2f)
                // The halo radius is 102dp, just inside the 210dp canvas, and its alpha breathes
                // between 0.22 and 0.30.
                val r = size.minDimension / 2f - 3.dp.toPx()
                val a = 0.22f + breathe * 0.08f
                drawCircle(
                    color = accent.copy(alpha = a),
                    radius = r, center = c,
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }

        val interaction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(196.dp)
                .graphicsLayer {
                    // Press and breath multiply: for example, 0.94 × 1.009 ≈ 0.948 at the bottom
                    // of a press. The vertical float of ±3.2dp stops while connecting.
                    val s = press.value * breathScale
                    scaleX = s; scaleY = s
                    translationY = if (!isConnecting) float * 3.2.dp.toPx() else 0f
                }
                .clip(CircleShape)
                .border(
                    width = 1.dp,
                    brush = Brush.linearGradient(
                        listOf(accent.copy(alpha = borderAlpha), accent.copy(alpha = borderAlpha * 0.15f))
                    ),
                    shape = CircleShape
                )
                .clickable(interactionSource = interaction, indication = null, enabled = !busy) {
                    // The launch returns at once, so onClick runs at the start of the press
                    // animation rather than after it. The squeeze to 0.94 takes 90 ms, and an
                    // underdamped spring then bounces back to 1.
                    scope.launch {
                        press.animateTo(0.94f, tween(90, easing = FastOutLinearInEasing))
                        press.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 180f))
                    }
                    onClick()
                },
            contentAlignment = Alignment.Center
        ) {
            AndroidView(
                modifier = Modifier.matchParentSize(),
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        // The player draws only while a surface exists: it is attached when the
                        // surface is created and detached when it is destroyed, so the video stops
                        // rendering if the view is torn down and resumes on re-creation.
                        holder.addCallback(object : SurfaceHolder.Callback {
                            override fun surfaceCreated(h: SurfaceHolder) {
                                player.setVideoSurfaceHolder(h)
                                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                            }
                            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
                            override fun surfaceDestroyed(h: SurfaceHolder) { player.clearVideoSurfaceHolder(h) }
                        })
                    }
                }
            )

            // A per-state translucent tint over the video. The idle tint has the highest alpha
            // (0x77), which dims the video most.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        if (isConnected) Color(0x3322C55E)
                        else if (isConnecting) Color(0x11FFFFFF)
                        else Color(0x77000000)
                    )
            )

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo shrinks from 66dp to 58dp on connect, using an underdamped spring that
                // overshoots slightly.
                val logoDp by animateDpAsState(
                    targetValue = if (isConnected) 58.dp else 66.dp,
                    animationSpec = spring(dampingRatio = 0.50f, stiffness = 300f),
                    label = "logoSize"
                )

                Image(
                    painter = painterResource(R.drawable.talririx_s),
                    contentDescription = "Talririx",
                    contentScale = ContentScale.Fit,
                    colorFilter = monoFilter,
                    modifier = Modifier
                        .size(logoDp)
                        .graphicsLayer {
                            // The logo sways by ±1.8° only when idle or in error. Its breathing
                            // scale of up to 1.025 stops while connecting.
                            rotationZ = if (!isConnecting && !isConnected) glimmer else 0f
                            val s = if (isConnecting) 1f else 1f + breathe * 0.025f
                            scaleX = s; scaleY = s
                        }
                )

                // An empty string marks the connecting state. The content lambda below uses it to
                // show animated dots instead of text.
                val label = when {
                    isConnected -> "Подключено"
                    isConnecting -> ""
                    isError -> "Ошибка"
                    else -> "Нажмите"
                }
                // The transition runs only when the string changes. New content rises in from a
                // third of its height below over 450 ms, while old content leaves upward by a
                // quarter over 200 ms.
                AnimatedContent(
                    targetState = label,
                    transitionSpec = {
                        (fadeIn(tween(450)) + slideInVertically(tween(450)) { it / 3 }) togetherWith
                            (fadeOut(tween(200)) + slideOutVertically(tween(200)) { -it / 4 })
                    },
                    label = "label"
                ) { text ->
                    if (text.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = text,
                            color = when {
                                isConnected -> Color.White.copy(alpha = 0.82f)
                                isError -> Color(0xFFEF4444)
                                else -> Color.White.copy(alpha = 0.42f)
                            },
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 0.5.sp
                        )
                    } else {
                        Spacer(Modifier.height(6.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each dot registers its own animation in the shared transition,
                            // offset by i × 140 ms (0, 140, 280), so the three dots pulse in
                            // sequence between half and full size.
                            repeat(3) { i ->
                                val dotScale by t.animateFloat(
                                    0.5f, 1f,
                                    infiniteRepeatable(
                                        tween(500, delayMillis = i * 140, easing = FastOutSlowInEasing),
                                        RepeatMode.Reverse
                                    ),
                                    label = "dot$i"
                                )
                                Box(
                                    Modifier
                                        .size(4.dp)
                                        .graphicsLayer { scaleX = dotScale; scaleY = dotScale }
                                        .clip(CircleShape)
                                        .background(Color.White.copy(alpha = 0.45f))
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
