/*
 * Replaces a colour's alpha by scaling a 0..1 fraction to 0..255 and truncating; for example, 0.5f
 * gives 127.
 */
package com.gardafen.members.sdk.utils

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * Sets the alpha component of color to alpha.
 *
 * @param alpha The new alpha component in the range of 0.0..1.0.
 * @return The modified color-Int.
 */
@ColorInt
fun @receiver:ColorInt Int.withAlpha(alpha: Float): Int {
    return ColorUtils.setAlphaComponent(this, (alpha * 255).toInt())
}
