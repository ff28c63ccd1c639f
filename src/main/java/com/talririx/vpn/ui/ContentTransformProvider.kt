/*
 * Gives String-keyed AnimatedContent a crossfade in which both fades start together.
 */
package com.talririx.vpn.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

/**
 * Old content is gone after 200 ms, while new content keeps gaining opacity until 350 ms.
 */
internal val ContentTransformProvider: AnimatedContentTransitionScope<String>.() -> ContentTransform =
    { fadeIn(tween(350)) togetherWith fadeOut(tween(200)) }
