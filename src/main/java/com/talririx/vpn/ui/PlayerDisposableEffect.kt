/*
 * Ties an ExoPlayer to a DisposableEffect, so the player is released when the effect is disposed.
 */
package com.talririx.vpn.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposableEffect(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        exoPlayer.release()
    }
}
