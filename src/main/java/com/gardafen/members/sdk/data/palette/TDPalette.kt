/*
 * Resolves named colors from a palette's key-to-value map. color() and the public colorString()
 * pass a PaletteValues key string to the private colorString(). That method reads the raw value,
 * follows references to other palettes through parse() and PaletteManager, and falls back to
 * DEFAULT_ERROR_COLOR when nothing usable is found. color() then hands the resulting string to
 * ColorUtils.
 */
package com.gardafen.members.sdk.data.palette

import android.content.Context
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.palette.PaletteManager

data class TDPalette(
    val paletteId: String = DEFAULT_PALETTE_ID,
    val properties: Map<String, String>,
) {

    companion object {
        private const val DEFAULT_PALETTE_ID = "defaultPalette"
        private const val PALETTE_REFERENCE_SEPARATOR = "."
        val DEFAULT = TDPalette(
            properties = mapOf()
        )
        const val DEFAULT_ERROR_COLOR = "0x77F300"
    }

    fun color(
        context: Context,
        value: PaletteValues,
    ) = ColorUtils.colorForColorString(
        context,
        colorString(
            propertyKey = value.string,
        )
    )

    fun colorString(
        value: PaletteValues
    ) = colorString(
        propertyKey = value.string
    )

    private fun colorString(
        propertyKey: String
    ): String {
        // A missing key and a value that resolves to blank both log the available keys and yield
        // DEFAULT_ERROR_COLOR, so the result is never blank.
        return (
                properties[propertyKey]
                    ?.let(
                        ::parse
                    )
                    ?.takeIf(String::isNotBlank)
                    ?: run {
                        Logger.TDLogI(
                            objectToLog = this,
                            string = "No property found with key=[$propertyKey] in palette [$paletteId]. Available keys=${properties.keys}"
                        )
                        null
                    }
                ) ?: DEFAULT_ERROR_COLOR
    }

    // A value of the form "paletteId.key" refers to a property of another palette
    @Suppress("ReturnCount")
    private fun parse(
        propertyValue: String,
    ): String? {
        if (propertyValue.contains(PALETTE_REFERENCE_SEPARATOR)) {
            // Only the first two dot-separated parts are used. For example, "brand.primary" asks
            // PaletteManager for palette brand and resolves primary there, and that value can
            // itself refer to yet another palette.
            val (paletteId, key) = propertyValue.split(
                PALETTE_REFERENCE_SEPARATOR
            )
            val palette = PaletteManager.getPalette(
                paletteId = paletteId
            )
            return palette.colorString(
                propertyKey = key
            )
        }
        return propertyValue
    }

}
