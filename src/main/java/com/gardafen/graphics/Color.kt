/*
 * Derives a highlight by shifting HSL lightness: light colors darken by the coefficient, and
 * darker colors lighten by a fixed step.
 */
package com.gardafen.graphics

import androidx.core.graphics.ColorUtils

@JvmOverloads
fun highlightColor(source: Int, highBrightnessCoefficient: Float = 0.5f): Int {
    val hsl = FloatArray(size = 3)

    ColorUtils.colorToHSL(source, hsl)

    val v = hsl[2]
    hsl[2] = when {
        v > 0.5f -> v * highBrightnessCoefficient
        // For example, lightness 0.3 becomes 0.65 and 0.2 becomes 0.85, so the result never
        // exceeds 0.9.
        v > 0.25f -> v + 0.35f
        else -> v + 0.65f
    }

    return ColorUtils.HSLToColor(hsl)
}
