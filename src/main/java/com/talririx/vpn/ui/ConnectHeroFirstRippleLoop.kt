/*
 * Loops one Animatable from 0 to 1 linearly, jumping back to 0 after each sweep.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class ConnectHeroFirstRippleLoop internal constructor(
    private val ripple1: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {

    // Restarts the first ripple from 0 after each linear sweep to 1.
    override suspend fun invoke(scope: CoroutineScope) {
        // Starting from 0 means the first sweep is full length whatever value the Animatable held
        // before.
        ripple1.snapTo(0f)
        while (true) {
            ripple1.animateTo(1f, tween(durationMillis = 2_200, easing = LinearEasing))
            // Snapping back instead of animating keeps each cycle at exactly 2,200 ms; the loop
            // ends only when the coroutine is cancelled.
            ripple1.snapTo(0f)
        }
    }
}
