/*
 * Runs the same 0-to-1 linear sweep loop, offset by twice the second ring's wait.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ConnectHeroThirdRippleLoop internal constructor(
    private val ripple3: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {

    // Same ripple loop, started 1400 ms later so the rings are staggered.
    override suspend fun invoke(scope: CoroutineScope) {
        // With offsets of 0, 700 and 1,400 ms inside a 2,200 ms period, the three rings are evenly
        // staggered, with a 700 ms gap to the next ring and 800 ms left until the first ring
        // repeats.
        delay(1_400)
        ripple3.snapTo(0f)
        while (true) {
            ripple3.animateTo(1f, tween(durationMillis = 2_200, easing = LinearEasing))
            ripple3.snapTo(0f)
        }
    }
}
