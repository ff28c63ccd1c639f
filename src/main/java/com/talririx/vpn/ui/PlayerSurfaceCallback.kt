/*
 * Binds an ExoPlayer to a SurfaceHolder's surface, attaching it on creation and detaching before
 * destruction.
 */
package com.talririx.vpn.ui

import android.view.SurfaceHolder
import androidx.media3.exoplayer.ExoPlayer

private class PlayerSurfaceCallback(
    private val exoPlayer: ExoPlayer,
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        exoPlayer.setVideoSurfaceHolder(holder)
    }

    /**
     * Size or format changes need no action here.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing here stops rendering into a surface that is being torn down.
        exoPlayer.clearVideoSurface()
    }
}
