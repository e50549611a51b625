/*
 * Parses the calendar header's JSON into a list of label strings and an integer label length, and
 * falls back to defaults when either is absent.
 */
package com.gardafen.members.sdk.data.tdcalendar

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote model for calendar header
 *
 * @param label label value row
 * @param labelLength Label length
 */
data class CalendarHeader(
    val label: List<String>,
    val labelLength: Int,
) {
    companion object Factory : JsonDeserializable<CalendarHeader> {
        const val DEFAULT_COLOR = "0x373939"
        private const val LABEL = "label"
        private const val LABEL_LENGTH = "label_length"

        override fun fromJson(rawData: JSONObject): CalendarHeader {
            // Header row values
            val label: JSONArray? = rawData.optJSONArray(LABEL)
            // Each array element is stringified through a template; a missing or non-array label
            // becomes an empty list at construction, not null.
            val headerRowValues: List<String>? =
                label?.let { json ->
                    (0 until json.length()).map {
                        "${json.opt(it)}"
                    }
                }

            // Label length
            val labelLength: Int = rawData.optInt(LABEL_LENGTH)

            // labelLength is 0 when label_length is absent or not numeric, and it is not checked
            // against the size of the label list.
            return CalendarHeader(
                label = headerRowValues ?: emptyList(),
                labelLength = labelLength
            )
        }


    }
}
