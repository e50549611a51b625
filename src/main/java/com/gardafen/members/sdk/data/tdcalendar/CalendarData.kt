/*
 * Parses a calendar's JSON into an optional header and a list of rows, passing the header object
 * to CalendarHeader.fromJson and each row object to CalendarItem.fromJson.
 */
package com.gardafen.members.sdk.data.tdcalendar

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * @param header TdCalendarView Header
 * @param body TdCalendarView rows
 */
data class CalendarData(
    val header: CalendarHeader?,
    val body: List<CalendarItem>
) {
    companion object Factory : JsonDeserializable<CalendarData> {
        private const val HEADER = "header"
        private const val BODY = "body"

        override fun fromJson(rawData: JSONObject): CalendarData {
            // Header
            val header: CalendarHeader? =
                rawData.optJSONObject(HEADER)
                    ?.let { headerData ->
                        CalendarHeader.fromJson(headerData)
                    }

            // Body
            val body: List<CalendarItem> =
                rawData.optJSONObject(BODY)
                    ?.let { bodyData ->
                        bodyData.keys()
                            .asSequence()
                            .map {
                                // The body is an object whose values are rows. Its keys are
                                // discarded, and values that are not JSON objects become null and
                                // are dropped by mapNotNull. Row order is whatever keys() returns.
                                // A missing body yields an empty list, so body is never null.
                                bodyData.optJSONObject(it)?.let { itemData ->
                                    CalendarItem.fromJson(itemData)
                                }
                            }.mapNotNull { it }
                            .toList()
                    }
                    ?: emptyList()

            return CalendarData(
                header = header,
                body = body
            )
        }
    }
}
