/*
 * Holds the stroke width, corner radius and a background and stroke color pair for each of six
 * states of an input component. PulseStateListDrawable reads every field to build one
 * GradientDrawable per state. Because it is a data class, copy() can change single colors on top
 * of createDefault.
 */
package com.gardafen.members.sdk.utils

import androidx.annotation.ColorInt
import com.gardafen.members.sdk.ui.Styling
import com.gardafen.ui.NumberUtils
import kotlin.jvm.JvmStatic

data class PulseComponentStyle(
        val thickness: Int,
        val radius: Float,
        @ColorInt val defaultBackgroundColor: Int,
        @ColorInt val defaultStrokeColor: Int,
        @ColorInt val focusedBackgroundColor: Int,
        @ColorInt val focusedStrokeColor: Int,
        @ColorInt val warningBackgroundColor: Int,
        @ColorInt val warningStrokeColor: Int,
        @ColorInt val errorBackgroundColor: Int,
        @ColorInt val errorStrokeColor: Int,
        @ColorInt val lockedBackgroundColor: Int,
        @ColorInt val lockedStrokeColor: Int,
        @ColorInt val disabledBackgroundColor: Int,
        @ColorInt val disabledStrokeColor: Int,
        @ColorInt val separatorColor: Int = defaultStrokeColor,
        @ColorInt val hoveredSeparatorColor: Int = focusedStrokeColor
) {
        companion object {
                /**
                 * The stroke width is 1 dp converted to pixels, so it depends on display density.
                 * Each color is a hex Long literal narrowed with toInt(), because values above
                 * 0x7FFFFFFF cannot be written as Int literals. The colors are given as
                 * background-then-stroke pairs in the constructor's state order.
                 */
                @JvmStatic
                fun createDefault(): PulseComponentStyle = PulseComponentStyle(
                        NumberUtils.dpToPx(1),
                        Styling.Dimen.INPUT_FIELD_BORDER_RADIUS,

                        0xFFFFFFFF.toInt(),
                        0xFF919393.toInt(),

                        0xFFFFFFFF.toInt(),
                        0xFF0060FC.toInt(),

                        0xFFFFFFFF.toInt(),
                        0xFFAA7605.toInt(),

                        0xFFFFFFFF.toInt(),
                        0xFFC9311A.toInt(),

                        0xFFF7F9F9.toInt(),
                        0xFF919393.toInt(),

                        0xFFE5E8E8.toInt(),
                        0xFF919393.toInt(),
                )
        }
}
