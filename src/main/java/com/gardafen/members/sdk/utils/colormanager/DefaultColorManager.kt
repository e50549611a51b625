/*
 * Resolves colors in three tiers: the palette first, then a per-name fallback to app-wide brand
 * colors or to the field colors held in a ColorSet, and finally ColorManager.DEFAULT_COLOR_VALUE.
 * String lookups use only the palette.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.colorOrNull

open class DefaultColorManager(protected val colorSet: ColorSet, protected val context: Context) :
    ColorManager {
    /**
     * Read lazily from the immutable colorSet, so every lookup sees the same palette.
     */
    protected val palette: TDPalette by lazy {
        colorSet.palette
    }

    override fun getColorByName(colorName: PaletteValues): Int {
        // First check the palette
        ColorManager.paletteColor(context, colorName, palette)?.let {
            // A non-null palette color wins, and field colors are consulted only when it is null.
            return it
        }

        // If the color isn't found, look for a color in the field
        val fieldColor: Int? = when (colorName) {
            // The three brand names prefer ColorUtils' app-wide colors and use fieldColor only
            // when colorOrNull() yields null.
            PaletteValues.PRIMARY ->
                ColorUtils.brandPrimaryColor(context).colorOrNull() ?: colorSet.fieldColor
            PaletteValues.SECONDARY ->
                ColorUtils.lightGreenColor(context).colorOrNull() ?: colorSet.fieldColor
            PaletteValues.TERTIARY ->
                ColorUtils.lightBlueColor(context).colorOrNull() ?: colorSet.fieldColor
            PaletteValues.BACKGROUND,
            PaletteValues.SELECTED_BACKGROUND,
            PaletteValues.AVATAR_BACKGROUND ->
                colorSet.layoutBackgroundColor?.colorOrNull() ?: colorSet.fieldColor
            // For example, BORDER with no palette color, no layout border and no fieldColor ends
            // as DEFAULT_COLOR_VALUE.
            PaletteValues.BORDER,
            PaletteValues.SELECTED_BORDER ->
                colorSet.layoutBorderColor?.colorOrNull() ?: colorSet.fieldColor
            PaletteValues.TIMESTAMP,
            PaletteValues.TEXT,
            PaletteValues.ACTION_TEXT,
            PaletteValues.ACTION_DISABLE_TEXT,
            PaletteValues.TEXT_INPUT,
            PaletteValues.AVATAR_TEXT ->
                colorSet.fieldTextColor?.colorOrNull() ?: colorSet.fieldColor
            // The when is used as an expression and must be exhaustive, so a new PaletteValues
            // constant will not compile until it gets a branch.
            PaletteValues.SEPARATOR,
            PaletteValues.ACTIVE,
            PaletteValues.DISABLED,
            PaletteValues.DEFAULT,
            PaletteValues.OUTLINE,
            PaletteValues.TEXT_INPUT_OUTLINE,
            PaletteValues.FAST_SCROLL,
            PaletteValues.ARROW,
            PaletteValues.NEW_MESSAGE ->
                colorSet.fieldColor
        }

        // If no color is found, return the default value instead.
        return fieldColor?.colorOrNull() ?: ColorManager.DEFAULT_COLOR_VALUE
    }

    override fun getColorStringByName(colorName: PaletteValues): String {
        // There is no field fallback here, so a missing palette color becomes the empty string.
        return ColorManager.paletteColorString(colorName, palette) ?: ""
    }
}
