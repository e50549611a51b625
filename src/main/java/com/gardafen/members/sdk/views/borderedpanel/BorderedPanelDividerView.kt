/*
 * Draws a horizontal rule for a bordered panel: a plain View that fills its parent's width, whose
 * height is the line's thickness in pixels and whose solid background is the line's color. It
 * starts black at the divider-height dimension, and setColor and setThickness override those.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils

class BorderedPanelDividerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        // The params are created here so setThickness has a height to edit; a parent needing its
        // own params type copies width and height from these on addView.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DimensionUtils.dpResToPx(context, R.dimen.gardafen_bordered_panel_divider_height)
        )
        background = GradientDrawable().apply { setColor(Color.BLACK) }
    }

    fun setColor(color: String) {
        background = GradientDrawable().apply {
            setColor(ColorUtils.colorForColorString(context, color))
        }
    }

    fun setThickness(thickness: Int) {
        layoutParams.height = thickness
    }
}
