/*
 * Builds the text colors and state-based backgrounds for segmented control segments. The
 * background is selected from the view state: selected shows a bottom bar, focused shows a rounded
 * fill, and both states stack the bar over the fill.
 */
package com.gardafen.members.sdk.utils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import com.gardafen.ui.NumberUtils

/**
 * Creates a color state list for the text of the segmented control.
 *
 * @return The created color state list.
 */
internal fun createControlSegmentTextColorStateList(): ColorStateList {
    // Colors line up by index with the states below: selected, focused, then default.
    val colors = intArrayOf(
        0xFF181919.toInt(),
        0xFF0060FC.toInt(),
        0xFF565757.toInt()
    )

    // ColorStateList takes the first matching entry, so a segment that is both selected and
    // focused gets the selected color, and the empty set must come last.
    val states = arrayOf(
        intArrayOf(android.R.attr.state_selected),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf() // Empty state to serve as default color
    )

    return ColorStateList(states, colors)
}

/**
 * Create a background drawable for select control segment.
 *
 * @param selectedColor The color to use when the button is selected.
 * @param focusedColor The color to use when the button is in focus.
 * @return The drawable to use as the background.
 */
internal fun createControlSegmentBackgroundDrawable(
    selectedColor: Int,
    focusedColor: Int
): Drawable {
    // Create selected drawable
    val selectedDrawable = createSelectedDrawable(selectedColor)

    // Create focused drawable
    val focusedDrawable = createFocusedDrawable(focusedColor)

    // Create layered drawable
    val layeredDrawable = LayerDrawable(arrayOf(focusedDrawable, selectedDrawable))

    // Create state list drawable
    val stateListDrawable = StateListDrawable().apply {
        // StateListDrawable also takes the first match, so the combined state must come before the
        // single states, or a selected and focused segment would match the selected entry alone.
        addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused), layeredDrawable)
        addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
    }

    // No state entry is empty, so a segment that is neither selected nor focused has no
    // background.
    return stateListDrawable
}

/**
 * The fill is wrapped in a one-layer LayerDrawable so that it can be drawn as a 4 dp high strip at
 * the bottom of the segment.
 */
private fun createSelectedDrawable(color: Int): Drawable {
    val drawable = GradientDrawable().apply {
        setColor(color)
    }
    return LayerDrawable(arrayOf(drawable)).apply {
        setLayerHeight(0, NumberUtils.dpToPx(4))
        setLayerGravity(0, Gravity.BOTTOM)
    }
}

/**
 * Fills the whole segment with 4 dp rounded corners.
 */
private fun createFocusedDrawable(color: Int): Drawable {
    return GradientDrawable().apply {
        setColor(color)
        cornerRadius = NumberUtils.dpToPx(4f)
    }
}
