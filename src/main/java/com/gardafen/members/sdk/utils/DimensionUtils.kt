package com.gardafen.members.sdk.utils

import android.content.Context
import kotlin.math.roundToInt

/**
 * A simple utility class that wraps different methods to handle Android dimensions.
 */
object DimensionUtils {
    /**
     * Converts standard density pixels to pixels using Android density value.
     */
    fun dpToPx(context: Context, value: Float): Int {
        val r = context.resources
        // Rounded to the nearest pixel, e.g. 10 dp at density 2.625 gives 26 px.
        return (r.displayMetrics.density * value).roundToInt()
    }

    /**
     * Converts standard density pixels to pixels using the dimension resource rather than Android density value.
     */
    fun dpResToPx(context: Context, dimensionResId: Int): Int {
        // getDimensionPixelOffset truncates the fractional part instead of rounding.
        return context.resources.getDimensionPixelOffset(dimensionResId)
    }
}
