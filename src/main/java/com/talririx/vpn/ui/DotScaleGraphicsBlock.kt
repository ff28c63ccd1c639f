/*
 * Builds a graphicsLayer block that scales a layer evenly by a shared animated value.
 */
package com.talririx.vpn.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Reading dotScale inside the block means value changes update the layer rather than recomposing.
 */
private fun DotScaleGraphicsBlock(dotScale: State<Float>): GraphicsLayerScope.() -> Unit = {
    scaleX = dotScale.value
    scaleY = dotScale.value
}
