/*
 * Drives one Animatable in an endless reverse-repeating tween, so it moves between its starting
 * value and 1 with FastOutSlowIn easing on each leg.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class ConnectHeroBreathLoop internal constructor(
    private val breath: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {

    // Breathes the hero back and forth between its current value and 1 forever.
    override suspend fun invoke(scope: CoroutineScope) {
        // animateTo with infiniteRepeatable never finishes by itself; it suspends until its
        // coroutine is cancelled. Each leg takes 2,800 ms, so one full cycle takes 5,600 ms.
        breath.animateTo(
            1f,
            infiniteRepeatable(
                animation = tween(durationMillis = 2_800, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        )
    }
}
