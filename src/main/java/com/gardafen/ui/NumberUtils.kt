/*
 * Converts dp and sp values to pixels with the system display metrics, for code that has no
 * Context at hand. Whole dp give whole pixels (rounded); float dp and sp give float pixels.
 */
package com.gardafen.ui

import android.content.res.Resources
import kotlin.math.roundToInt

object NumberUtils {

    private val displayMetrics get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * displayMetrics.density

    @JvmStatic
    fun dpFloatToPxInt(dp: Float): Int = dpToPx(dp).roundToInt()

    @JvmStatic
    fun spToPx(sp: Float): Float = sp * displayMetrics.scaledDensity
}
