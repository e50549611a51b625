/*
 * Holds one column of a stacked bar graph: its name, numeric segment values, color strings and
 * accessibility label, all parsed from JSON by Factory.fromJson.
 */
package com.gardafen.members.sdk.data.stackedbargraph

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class StackedBarGraphEntryColumn(
    val name: String,
    val values: List<Float>,
    val colorValues: List<String>,
    val ariaLabel: String,
) {

    /**
     * Takes the first value, or 0 when values is empty. With values [7.5, 6.0] this gives 7.5 and
     * asleepValue gives 6.0, and a single value serves as both.
     */
    val inBedValue: Float
        get() = values.getOrElse(0) { 0.0f }

    val asleepValue: Float
        get() = values.getOrElse(values.size - 1) { 0.0f }

    /**
     * Colors mirror the values, using the first and last entries and falling back to 0xFFFFFF when
     * colorValues is empty.
     */
    val inBedColor: String
        get() = colorValues.getOrElse(0) { "0xFFFFFF" }

    val asleepColor: String
        get() = colorValues.getOrElse(colorValues.size - 1) { "0xFFFFFF" }

    companion object Factory : JsonDeserializable<StackedBarGraphEntryColumn> {

        private const val COLUMN_NAME = "column_name"
        private const val VALUE = "value"
        private const val VALUE_COLOR = "value_color"
        private const val ARIA_LABEL = "aria_label"

        override fun fromJson(
            rawData: JSONObject
        ): StackedBarGraphEntryColumn {
            val name = rawData.optString(
                COLUMN_NAME
            )
            // Each array element is turned into a string and then parsed, so numeric strings are
            // accepted, while a non-numeric element makes toFloat throw NumberFormatException. A
            // missing array becomes an empty list.
            val values = rawData.optJSONArray(
                VALUE
            )?.let { array ->
                (0 until array.length()).map { index ->
                    array.opt(index).toString().toFloat()
                }
            }
            val colorValues = rawData.optJSONArray(
                VALUE_COLOR
            )?.let { array ->
                (0 until array.length()).map { index ->
                    array.opt(index).toString()
                }
            }
            val ariaLabel = rawData.optString(
                ARIA_LABEL,
            )
            return StackedBarGraphEntryColumn(
                name = name,
                values = values.orEmpty(),
                colorValues = colorValues.orEmpty(),
                ariaLabel = ariaLabel
            )
        }

    }

}
