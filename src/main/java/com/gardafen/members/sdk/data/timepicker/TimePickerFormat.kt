/*
 * Holds a mutable 12-hour picker time as hour and minute strings plus AM or PM, and converts it
 * into a zero-based hour index or a UTC timestamp on the current date.
 */
package com.gardafen.members.sdk.data.timepicker

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

data class TimePickerFormat(var hours: String, var minutes: String, var dayTime: DayTime) {

    companion object {
        val defaultValue = TimePickerFormat("1", "00", DayTime.AM)
    }

    /**
     * Hours 1 to 11 map to indices 0 to 10, and hour 12 maps to -1; for example, "3" gives 2.
     */
    fun getHourIndex(): Int = if (hours.toInt() == 12) -1 else hours.toInt() - 1

    fun getUTCFormat(): String? {
        // Converts to 24-hour time: 12 AM becomes 0, 12 PM stays 12, and 3 PM becomes 15.
        val hourOfDay = when {
            hours.toInt() == 12 -> when (dayTime) {
                DayTime.AM -> 0
                DayTime.PM -> 12
            }
            dayTime == DayTime.PM -> 12 + hours.toInt()
            else -> hours.toInt()
        }
        return DateTime.now().withHourOfDay(hourOfDay).withMinuteOfHour(
            minutes.toInt()
        ).withSecondOfMinute(0).withMillisOfSecond(0).toDateTime(DateTimeZone.UTC).toString()
    }

    fun setCurrentTimeValues(hours: String, minutes: String, dayTime: String) {
        this.hours = hours
        this.minutes = minutes
        // Any string other than "AM" sets PM.
        this.dayTime = if (dayTime == "AM") DayTime.AM else DayTime.PM
    }

    enum class DayTime { AM, PM }
}
