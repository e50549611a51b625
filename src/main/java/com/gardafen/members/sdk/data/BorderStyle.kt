/*
 * Turns a Layout's border settings into a thickness-and-color pair, yielding null whenever any
 * setting cannot form a border.
 */
package com.gardafen.members.sdk.data

import android.graphics.Color

import androidx.annotation.ColorInt

import com.gardafen.ui.NumberUtils

import kotlin.math.roundToInt

/**
 * A struct for holding the border style configuration
 * @param thickness  Thickness of the border in px
 * @param color      Color of the border
 */
class BorderStyle(
        val thickness: Int,
        @ColorInt val color: Int
) {
    companion object {
        /**
         * Returns a BorderStyle object, or null if invalid values are set for either
         * [BorderStyle.thickness] or [BorderStyle.color]
         */
        @JvmStatic
        fun fromLayoutOrNull(layout: Layout) : BorderStyle? {
            // Every step must pass, or the chain gives null. A missing thickness gives null. The
            // thickness goes through NumberUtils.dpToPx and is rounded, and a result of zero or
            // below gives null. A missing color gives null, and so does a color whose alpha is 0.
            return layout.borderThickness?.let { borderThickness ->
                NumberUtils.dpToPx(borderThickness).roundToInt().takeUnless { it <= 0 }?.let { thickness ->
                    layout.borderColor?.let { color ->
                        color.takeUnless { Color.alpha(it) == 0 }?.let { colorVal ->
                            BorderStyle(thickness, colorVal)
                        }
                    }
                }
            }
        }
    }
}
