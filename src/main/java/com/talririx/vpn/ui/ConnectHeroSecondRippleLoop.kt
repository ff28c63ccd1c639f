/*
 * Runs the same 0-to-1 linear sweep loop as the first ripple, but after an initial wait.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ConnectHeroSecondRippleLoop internal constructor(
    private val ripple2: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {

    // Same ripple loop, started 700 ms later so the rings are staggered.
    override suspend fun invoke(scope: CoroutineScope) {
        // Both loops share the 2,200 ms period, so this ring stays 700 ms behind one started at
        // time 0; after 1,000 ms, for example, the first is at about 0.45 and this one at about
        // 0.14.
        delay(700)
        ripple2.snapTo(0f)
        while (true) {
            ripple2.animateTo(1f, tween(durationMillis = 2_200, easing = LinearEasing))
            ripple2.snapTo(0f)
        }
    }
}
