/*
 * Plays a press bounce on a scale Animatable, squeezing it to 90% and springing back.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun animateTapScale(tapScale: Animatable<Float, AnimationVector1D>) {
    tapScale.animateTo(0.9f, spring(stiffness = 700f, dampingRatio = 0.35f))
    // animateTo suspends until it settles, so this softer return starts only after the squeeze
    // ends.
    tapScale.animateTo(1.0f, spring(stiffness = 280f, dampingRatio = 0.45f))
}
