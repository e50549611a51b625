/*
 * Defines how UI code asks for colors by palette name, either as an int or as a hex string, and
 * supplies shared helpers for implementations. The companion's paletteColor and paletteColorString
 * read from a TDPalette only when PaletteUtil reports it non-empty. Otherwise they return null, so
 * callers can fall back; DefaultColorManager falls back to field colors and finally to
 * DEFAULT_COLOR_VALUE.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import android.graphics.Color
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.palette.isNotEmpty

/**
 * An object responsible for returning a color to the requestor
 */
interface ColorManager {
    /**
     * Gets a color int
     *
     * @param colorName The name of the color that should be retrieved
     * @return The color int
     */
    fun getColorByName(colorName: PaletteValues): Int

    /**
     * Gets a color string
     *
     * @param colorName The name of the color that should be retrieved
     * @return The color string
     */
    fun getColorStringByName(colorName: PaletteValues): String

    /**
     * Check if a color int is the default value
     *
     * @param color The color int to check
     * @return True if the color int matches the default value, false if it doesn't
     */
    fun isDefaultColor(color: Int): Boolean {
        // Plain int equality against DEFAULT_COLOR_VALUE, which implementations inherit
        // unless they override it.
        return color == DEFAULT_COLOR_VALUE
    }

    // Static methods
    companion object {
        /**
         * Both constants are parsed once, when the companion object is initialized, and every
         * implementation shares them; Color.WHITE is passed to ColorUtils.colorFromHex alongside
         * each hex string.
         */
        val DEFAULT_ERROR_COLOR_VALUE = ColorUtils.colorFromHex("0x77F300", Color.WHITE)
        val DEFAULT_COLOR_VALUE = ColorUtils.colorFromHex("#5B2F91", Color.WHITE)

        /**
         * Gets the color string representing the PaletteValue from the Palette
         *
         * @param colorName The PaletteValue to retrieve
         * @param palette     The Palette from which the color should be selected
         * @return The hexadecimal value of the color as a String, otherwise null
         */
        @JvmStatic
        fun paletteColorString(colorName: PaletteValues, palette: TDPalette): String? {
            // An empty palette short-circuits to null without calling colorString, so the caller's
            // fallback decides the result.
            return if (palette.isNotEmpty()) {
                palette.colorString(colorName)
            } else {
                null
            }
        }

        /**
         * Gets the int representing the PaletteValue from the Palette
         *
         * @param context   The Context
         * @param colorName The PaletteValue to retrieve
         * @param palette     The Palette from which the color should be selected
         * @return The integer value of the color, otherwise null
         */
        @JvmStatic
        fun paletteColor(context: Context, colorName: PaletteValues, palette: TDPalette): Int? {
            // Same guard as paletteColorString, and the context is passed through to
            // palette.color.
            return if (palette.isNotEmpty()) {
                palette.color(context, colorName)
            } else {
                null
            }
        }
    }
}
