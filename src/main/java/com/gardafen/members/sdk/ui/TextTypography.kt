/*
 * Holds a font, a text size and an optional line height, built either from a Layout or from a raw
 * JSON object. Both factories return null when the font or the text size is missing, but a missing
 * line height still gives a result.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.Logger
import kotlin.math.roundToInt
import org.json.JSONObject

data class TextTypography(
    val font: Font,
    val textSize: Float,
    val lineHeight: Int?
) {
    companion object {

        private const val FONT_KEY = "font"
        private const val TEXT_SIZE_KEY = "text_size"
        private const val LINE_HEIGHT_KEY = "line_height"

        @JvmStatic
        fun fromLayoutOrNull(layout: Layout?): TextTypography? {
            // A null layout, font or font size gives null. A fractional line height is rounded, so
            // 20.6 becomes 21.
            val font = layout?.font ?: return null
            val textSize = layout.fontSize ?: return null

            return TextTypography(
                font,
                textSize,
                layout.lineHeight?.roundToInt()
            )
        }

        fun fromJsonOrNull(rawData: JSONObject): TextTypography? {
            // Each value is read only when present and non-null; read failures are logged and treated as missing
            val fontJs: String? = if (rawData.has(FONT_KEY) && !rawData.isNull(FONT_KEY)) {
                try {
                    rawData.getString(FONT_KEY)
                } catch (e: Exception) {
                    Logger.TDLogE(rawData, e.message)
                    null
                }
            } else {
                null
            }
            // A missing or unreadable font ends parsing before the text size is read.
            if (fontJs == null) return null
            // A font string that Font.fromValue does not match also gives null, rather than a
            // default font.
            val font = Font.fromValue(fontJs) ?: return null

            val textSizeJs: Double? = if (rawData.has(TEXT_SIZE_KEY) && !rawData.isNull(TEXT_SIZE_KEY)) {
                try {
                    rawData.getDouble(TEXT_SIZE_KEY)
                } catch (e: Exception) {
                    Logger.TDLogE(rawData, e.message)
                    null
                }
            } else {
                null
            }
            if (textSizeJs == null) return null
            // JSON numbers are read as Double and narrowed to Float, so 14.5 stays 14.5.
            val textSize = textSizeJs.toFloat()

            val lineHeight: Int? = if (rawData.has(LINE_HEIGHT_KEY) && !rawData.isNull(LINE_HEIGHT_KEY)) {
                try {
                    // A failed read here only drops the line height, so font and size still build
                    // a result.
                    rawData.getInt(LINE_HEIGHT_KEY)
                } catch (e: Exception) {
                    Logger.TDLogE(rawData, e.message)
                    null
                }
            } else {
                null
            }

            return TextTypography(
                font,
                textSize,
                lineHeight
            )
        }
    }
}
