/*
 * Holds one app's package name, label, optional icon bitmap and system and default-exclusion
 * flags.
 */
package com.talririx.vpn.ui

import android.graphics.Bitmap

internal data class AppEntry(
    val packageName: String,
    val label: String,
    val iconBitmap: Bitmap?,
    val isSystem: Boolean,
    val isDefaultExclusion: Boolean
)
