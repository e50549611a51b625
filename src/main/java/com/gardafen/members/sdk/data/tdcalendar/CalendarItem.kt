/*
 * Parses one calendar row from JSON into six string fields: an accessibility label, background and
 * border colours, a link, a text colour and a value.
 */
package com.gardafen.members.sdk.data.tdcalendar

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * Row in a calendar view
 *
 * @param ariaLabel Aria label
 * @param backgroundColour The background colour in hexadecimal
 * @param borderColour The border colour in hexadecimal
 * @param link The link of the row
 * @param textColor The text colour of row item value
 * @param value Attribute for each row item value
 */
data class CalendarItem(
    val ariaLabel: String,
    val backgroundColour: String,
    val borderColour: String,
    val link: String,
    val textColor: String,
    val value: String
) {
    companion object Factory : JsonDeserializable<CalendarItem> {
        private const val ARIA_LABEL = "aria_label"
        private const val BACKGROUND_COLOR = "background_color"
        private const val BORDER_COLOR = "border_color"
        private const val LINK = "link"
        private const val TEXT_COLOR = "text_color"
        private const val VALUE = "value"

        /**
         * Every field uses optString, so an absent key gives an empty string and a present
         * non-string value, such as a number, is converted to its text; no field is ever null.
         */
        override fun fromJson(rawData: JSONObject): CalendarItem {
            val ariaLabel = rawData.optString(ARIA_LABEL)
            val backgroundColour = rawData.optString(BACKGROUND_COLOR)
            val borderColour = rawData.optString(BORDER_COLOR)
            val link = rawData.optString(LINK)
            val textColor = rawData.optString(TEXT_COLOR)
            val value = rawData.optString(VALUE)

            // The arguments are positional and must follow the constructor's order; because every
            // field is a String, swapping two of them here would still compile.
            return CalendarItem(ariaLabel, backgroundColour, borderColour, link, textColor, value)
        }


    }
}
