package com.gardafen.members.sdk.ui

import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.views.CallToActionButton

private const val CONTAINER_VALUE = 1100

/**
 * Only a TextView or a CallToActionButton's label is styled; any other view returns without
 * changes.
 */
fun setFontStyle(fieldView: View, layout: Layout) {
    val textView: TextView =
        fieldView as? TextView ?: (fieldView as? CallToActionButton)?.label ?: return
    layout.font?.let { textView.typeface = it.toTypeface() }
    layout.fontSize?.let { fontSize: Float ->
        val tempFontSizeMax: Float? = layout.fontSizeMax
        when {
            tempFontSizeMax != null -> {
                // The size is calculated manually in pixels: it is scaled by the display density and by the
                // user's font scale, which is capped at the ratio between the max size and the given size.
                val fontSizeMax: Float = if (tempFontSizeMax < fontSize) fontSize else tempFontSizeMax
                val displayMetrics: DisplayMetrics = textView.context.resources.displayMetrics
                val relativeRatio: Float = fontSizeMax / fontSize
                val scaleRatio: Float = displayMetrics.scaledDensity / displayMetrics.density
                val baseRatio: Float = if (scaleRatio > relativeRatio) relativeRatio else scaleRatio
                // Example: size 16, max 20, density 2, scaledDensity 3 gives ratio min(1.25, 1.5)
                // = 1.25, so 16 * 2 * 1.25 = 40 px.
                val finalSize: Float = fontSize * displayMetrics.density * baseRatio
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalSize)
            }
            else -> {
                // If no max range is provided, we can simply set the font size using the regular ScaledPixel unit.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            }
        }
    }
    layout.textAlign?.let { layoutTextAlign: TextAlign ->
        when(layoutTextAlign) {
            TextAlign.LEFT -> textView.gravity = Gravity.LEFT
            TextAlign.CENTER -> textView.gravity = Gravity.CENTER
            TextAlign.RIGHT -> textView.gravity = Gravity.RIGHT
            else -> {}
        }
    }
}
