/*
 * Converts dp values and dimension resources to pixels using the context's resources, as
 * Java-callable static helpers and as Context extension functions.
 */
package com.gardafen.ui

import android.content.Context
import androidx.annotation.DimenRes
import androidx.annotation.Px
import kotlin.math.roundToInt

/**
 * Utility class for dimentions convertation.
 */
object DimensionUtils {
    /**
     * Converts dp to px.
     *
     * @param context Context is needed to get metrics
     * @param value dimension value
     * @return dimension in px
     */
    @Px
    @JvmStatic
    fun dpToPx(context: Context, value: Float): Int {
        val scale = context.resources.displayMetrics.density
        // The product is rounded to the nearest pixel, so 10 dp at density 2.75 gives 27.5, which
        // rounds to 28.
        return (value * scale).roundToInt()
    }

    /**
     * Converts dimension resource to px
     *
     * @param context Context is needed to get metrics
     * @param dimensionResId resource id to convert
     * @return dimension in px
     */
    @Px
    @JvmStatic
    fun dpResToPx(context: Context, @DimenRes dimensionResId: Int): Int {
        // A pixel offset truncates the fractional part rather than rounding it.
        return context.resources.getDimensionPixelOffset(dimensionResId)
    }

    /**
     * Obtain a dimension from resources or dimension conversion value,.
     * @param dimensionResId the resource identifier of the desired resource.
     * @return Returns the dimension for dimension resource or float value for dimension conversion.
     */
    fun dimen(context: Context, @DimenRes dimensionResId: Int): Float = context.resources.getDimension(dimensionResId)

    /**
     * Unlike dpResToPx, the size is rounded, and a non-zero dimension never becomes 0 pixels.
     */
    fun pixDimen(context: Context, @DimenRes dimensionResId: Int): Int = context.resources.getDimensionPixelSize(dimensionResId)
}
