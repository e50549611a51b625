/*
 * Parses suggestion chip options from a field's definition and builds their colors and state-based
 * backgrounds. The color manager picks palette colors first and falls back to per-name defaults,
 * and those colors feed the content color list and the selected and default background drawables.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Field data key that holds the JSON array of chip options.
 */
private const val OPTIONS_KEY = "options"
/**
 * Last border color fallback, used when neither the palette nor the field's color set gives one.
 */
private val DEFAULT_CHIP_BORDER_COLOR = Color.parseColor("#E5E8E8")

/**
 * Retrieve the chip options coming from the definition.
 */
internal fun parseChipsData(field: Field): List<ChipData> {
    // A missing options entry, or one that is not an array, gives an empty list, never null.
    return Misc.fieldDataObject(field, OPTIONS_KEY)
        .deserializeOrCastOrNull<JSONObject, JSONArray>()
        ?.let {
            ChipData.Factory.fromJsonOrNull(it)
        }.orEmpty()
}

/**
 * Create a [ColorManager] to be used with palette color values.
 *
 * @param context The [Context] used to resolve colors.
 * @param field The [Field] with all the attributes needed.
 *
 * @return A new instance of [ColorManager].
 */
internal fun createSuggestionChipsColorManager(
    context: Context,
    field: Field
): ColorManager {
    return object : DefaultColorManager(ColorSet.create(context, field), context) {
        override fun getColorByName(colorName: PaletteValues): Int {
            // A palette color wins when paletteColor returns one. Otherwise the branch below
            // supplies a default, and names it does not list go to the base manager.
            return ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
                PaletteValues.SELECTED_BORDER, PaletteValues.ACTIVE -> 0xFF0060FC.toInt()
                // Border and background try the field's color set before their fixed fallback.
                PaletteValues.BORDER -> colorSet.layoutBorderColor ?: DEFAULT_CHIP_BORDER_COLOR
                PaletteValues.SELECTED_BACKGROUND -> 0xFFE2F3FF.toInt()
                PaletteValues.BACKGROUND -> colorSet.layoutBackgroundColor ?: 0xFFFFFFFF.toInt()
                PaletteValues.DEFAULT -> 0xFF565757.toInt()
                else -> super.getColorByName(colorName)
            }
        }
    }
}

/**
 * Create the text/icon colors for suggestion chip.
 *
 * @param activeColor The [Int] color to be used for active state.
 * @param defaultColor The [Int] color to be used for default state.
 *
 * @return A new color state list to be used for text and icons.
 */
internal fun createSuggestionChipContentColorStateList(activeColor: Int, defaultColor: Int): ColorStateList {
    // Focused gets the same color as selected, so only the default state uses defaultColor.
    return ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf() // Empty state to serve as default color
        ),
        intArrayOf(activeColor, activeColor, defaultColor)
    )
}

/**
 * Each call builds a separate GradientDrawable, so the selected and default states never share one
 * instance.
 */
private fun createChipBackgroundDrawable(
    cornerRadius: Float,
    borderThickness: Int,
    @ColorInt borderColor: Int,
    @ColorInt color: Int
): Drawable {
    return GradientDrawable().apply {
        setCornerRadius(cornerRadius)
        setStroke(borderThickness, borderColor)
        setColor(color)
    }
}

/**
 * Create the background drawable for suggestion chip.
 *
 * @param cornerRadius The chip corner radius.
 * @param borderThickness The chip border.
 * @param selectedBorderColor The border color to be used for selected state.
 * @param selectedColor The background color to be used for selected state.
 * @param defaultBorderColor The border color to be used for default state.
 * @param defaultColor The background color to be used for default state.
 *
 * @return A new state list drawable to be used for the chip.
 */
internal fun createSuggestionChipBackgroundDrawable(
    cornerRadius: Float,
    borderThickness: Int,
    @ColorInt selectedBorderColor: Int,
    @ColorInt selectedColor: Int,
    @ColorInt defaultBorderColor: Int,
    @ColorInt defaultColor: Int
): Drawable {
    // Selected is added before the empty state, because the empty state matches every view and
    // would hide the selected entry if it came first. Focus has no entry of its own and shows the
    // default background.
    return StateListDrawable().apply {
        // Define the selected state
        addState(
            intArrayOf(android.R.attr.state_selected),
            createChipBackgroundDrawable(
                cornerRadius = cornerRadius,
                borderThickness = borderThickness,
                borderColor = selectedBorderColor,
                color = selectedColor
            )
        )
        // Define the default state
        addState(
            intArrayOf(), createChipBackgroundDrawable(
                cornerRadius = cornerRadius,
                borderThickness = borderThickness,
                borderColor = defaultBorderColor,
                color = defaultColor
            )
        )
    }
}
