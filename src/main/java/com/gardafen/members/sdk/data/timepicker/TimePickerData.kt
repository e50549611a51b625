/*
 * Parses a JSON object into optional minimum, maximum and initial picker times, each read from a
 * dotted "hours.minutes.AM/PM" string, and precomputes flags for which bounds exist and whether
 * both share the same half of the day.
 */
package com.gardafen.members.sdk.data.timepicker

import com.gardafen.members.sdk.data.timepicker.TimePickerFormat.DayTime
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class TimePickerData(
    val minTime: TimePickerFormat?,
    val maxTime: TimePickerFormat?,
    val initialValue: TimePickerFormat?
) {
    val isThereMinTime: Boolean = minTime != null
    val isThereMaxTime: Boolean = maxTime != null
    /**
     * True only when both bounds exist and share AM or PM; without the null checks, two missing
     * bounds would compare equal.
     */
    val isSameDayTime: Boolean = minTime?.dayTime == maxTime?.dayTime && minTime != null && maxTime != null

    companion object Factory : JsonDeserializable<TimePickerData> {
        private const val MIN_TIME = "min_hour"
        private const val MAX_TIME = "max_hour"
        private const val INITIAL_TIME = "value"

        override fun fromJson(rawData: JSONObject): TimePickerData {
            return TimePickerData(
                minTime = parseToAMPMOrNull(rawData.optString(MIN_TIME)),
                maxTime = parseToAMPMOrNull(rawData.optString(MAX_TIME)),
                initialValue = parseToAMPMOrNull(rawData.optString(INITIAL_TIME))
            )
        }

        private fun parseToAMPMOrNull(time: String?): TimePickerFormat? {
            // Empty strings and the literal "null", which optString can return for missing or null
            // keys, both count as absent.
            if (time != null && time != "" && time != "null") {
                return time.let {
                    TimePickerFormat(
                        hours = it.substringBefore("."),
                        minutes = it.substringAfter(".").substringBefore("."),
                        dayTime = if (it.substringAfterLast(".") == "AM") {
                            DayTime.AM
                        } else {
                            DayTime.PM
                        }
                    )
                }
            }
            return null
        }
    }
}
