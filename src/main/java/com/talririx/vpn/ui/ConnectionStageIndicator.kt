/*
 * Renders a dark rounded pill that names the current in-progress connection stage, with a pulsing
 * colored dot beside the label. A single when-expression uses the stage and grace flag to pick
 * both the label text and the dot color, and any other stage returns early so nothing is drawn.
 * One infinite transition drives the alpha of both dot circles. AnimatedContent, keyed on the
 * label string, slides the new text in from below while the old text exits upward with a shorter
 * fade.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talririx.vpn.ConnectionStage
import com.talririx.vpn.R

/**
 * Pill background; the three accent colors below are chosen per stage in the when-expression.
 */
private val StageInk = Color(0xFF0A0A0A)
private val StageAmber = Color(0xFFF59E0B)
private val StageBlue = Color(0xFF0057FF)
private val StageLime = Color(0xFFCCFF00)

/**
 * Dark pill shown during in-progress connection stages, with layered soft shadow.
 * Slides + fades on stage changes via AnimatedContent.
 */
@Composable
fun ConnectionStageIndicator(
    stage: ConnectionStage,
    isGrace: Boolean = false,
    graceRemainingMinutes: Int = 0,
    modifier: Modifier = Modifier
) {
    // Branch order matters: each grace case must come before the plain case for the same stage, or
    // the plain branch would match first and the grace color or label would never appear. Example:
    // CHECKING_ACCESS with isGrace true and 5 remaining minutes yields the label ending in "5
    // МИН." with amber.
    val (label, dotColor) = when {
        stage == ConnectionStage.CHECKING_ACCESS && isGrace ->
            "БЕСПЛАТНЫЙ · $graceRemainingMinutes МИН." to StageAmber
        stage == ConnectionStage.CHECKING_ACCESS ->
            "ПРОВЕРКА ДОСТУПА" to StageAmber
        // In grace mode the label stays the same but the dot turns amber instead of blue, so grace
        // is shown only by color from this stage on.
        stage == ConnectionStage.REQUESTING_CONFIG && isGrace ->
            "ПОЛУЧЕНИЕ СЕРВЕРА" to StageAmber
        stage == ConnectionStage.REQUESTING_CONFIG ->
            "ПОЛУЧЕНИЕ СЕРВЕРА" to StageBlue
        stage == ConnectionStage.STARTING_TUNNEL && isGrace ->
            "ЗАПУСК ТУННЕЛЯ" to StageAmber
        stage == ConnectionStage.STARTING_TUNNEL ->
            "ЗАПУСК ТУННЕЛЯ" to StageLime
        // SWITCHING_SERVER ignores isGrace and is always amber; the else branch returns from the
        // composable, so unlisted stages emit no UI.
        stage == ConnectionStage.SWITCHING_SERVER ->
            "ПЕРЕКЛЮЧЕНИЕ..." to StageAmber
        else -> return
    }

    // Built on every recomposition rather than remembered; the label text uses only the semi-bold
    // weight.
    val segoeUI = FontFamily(
        Font(R.font.segoe_ui_regular, FontWeight.Normal),
        Font(R.font.segoe_ui_semi, FontWeight.SemiBold)
    )

    // Status dot pulse
    val dotPulse = rememberInfiniteTransition(label = "stage_dot_pulse")
    // Alpha runs from 1 to 0.2 over 880 ms and then back, so one full pulse takes 1760 ms.
    val dotAlpha by dotPulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(880, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "stage_dot_alpha"
    )

    // Layered soft shadow tokens
    val shadowColor  = Color.Black.copy(alpha = 0.05f)
    // The ambient shadow is lighter than the spot shadow, which keeps the 16 dp elevation faint.
    val ambientShadowColor = Color.Black.copy(alpha = 0.03f)

    // The shadow is applied before the clip so the rounded clip does not cut it off; 100 dp
    // corners exceed half the pill's height, so both ends are fully round.
    Row(
        modifier = modifier
            .shadow(
                elevation = 16.dp,
                shape = RoundedCornerShape(100.dp),
                ambientColor = ambientShadowColor,
                spotColor = shadowColor
            )
            .clip(RoundedCornerShape(100.dp))
            .background(StageInk)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Status dot with halo
        Canvas(modifier = Modifier.size(8.dp)) {
            // The halo fills the 8 dp canvas (4 dp radius) at 35% of the pulsing alpha, so at the
            // pulse low of 0.2 it is 0.07 opaque.
            drawCircle(
                color = dotColor.copy(alpha = dotAlpha * 0.35f),
                radius = 4.dp.toPx()
            )
            // The core dot has a 2.2 dp radius (4 × 0.55) at the full pulsing alpha and is drawn
            // over the halo.
            drawCircle(
                color = dotColor.copy(alpha = dotAlpha),
                radius = 4.dp.toPx() * 0.55f
            )
        }

        // Text with slide + fade transition on stage change
        AnimatedContent(
            targetState = label,
            transitionSpec = {
                ContentTransform(
                    slideInVertically(
                        animationSpec = tween(210, easing = FastOutSlowInEasing),
                        initialOffsetY = { it }
                    ) + fadeIn(tween(170)),
                    slideOutVertically(
                        animationSpec = tween(155, easing = FastOutSlowInEasing),
                        targetOffsetY = { -it }
                    ) + fadeOut(tween(130)),
                    sizeTransform = SizeTransform(clip = false)
                )
            },
            label = "stage_label"
        ) { targetLabel ->
            Text(
                text = targetLabel,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = segoeUI,
                letterSpacing = 1.5.sp
            )
        }
    }
}
