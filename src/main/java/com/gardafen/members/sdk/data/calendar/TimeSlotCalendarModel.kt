/*
 * Builds a map from each time_slots entry's date string to its times, formatted as short times in
 * the given zone, and answers which days have slots. Both lookups format a Date with dateFormat,
 * so a day matches only when its JSON key is written as yyyy-MM-dd.
 */
package com.gardafen.members.sdk.data.calendar

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class TimeSlotCalendarModel(fieldData: JSONObject, timezone: TimeZone): CalendarDataModel(fieldData, timezone) {
    val timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)

    /**
     * "yyyy" is calendar year, so dates near the turn of the year format with their own year and
     * match their key.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    private val timesMap = mutableMapOf<String, List<String>>()

    init {
        timeFormat.timeZone = timezone
        dateFormat.timeZone = timezone

        // A missing key makes getJSONArray or getString throw, which stops construction.
        val timeSlotsJsonArray = fieldData.getJSONArray("time_slots")
        for (i in 0 until timeSlotsJsonArray.length()) {
            val timeSlotJsonObj = timeSlotsJsonArray.getJSONObject(i)
            val timeList = mutableListOf<String>()
            val timeJsonArray = timeSlotJsonObj.getJSONArray("times")
            for (n in 0 until timeJsonArray.length()) {
                val timeDate = iso8601Format.parse(timeJsonArray.getString(n))
                timeList.add(timeFormat.format(timeDate))
            }
            val dateStr = timeSlotJsonObj.getString("date")
            // If a date appears twice, the later entry replaces the earlier one's times.
            timesMap[dateStr] = timeList
        }
    }

    fun getTimesForDay(date: Date): List<String>? {
        val dateStr = dateFormat.format(date)
        // Null when the day has no slot.
        return timesMap[dateStr]
    }

    override fun isDateSelectable(date: Date): Boolean {
        val dateStr = dateFormat.format(date)
        return timesMap.containsKey(dateStr)
    }
}
