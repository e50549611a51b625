/*
 * Builds a rounded GradientDrawable, converting the corner radius from dp to pixels.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object FormTextLabelUtils {

    fun createBackgroundDrawable(context: Context, cornerRadius: Float, backgroundColor: Int?): Drawable {
        val background = GradientDrawable()
        background.setCornerRadius(DimensionUtils.dpToPx(context, cornerRadius).toFloat())
        // A null colour leaves the drawable with no fill colour set.
        backgroundColor?.let {
            background.setColor(it)
        }
        return background
    }
}
