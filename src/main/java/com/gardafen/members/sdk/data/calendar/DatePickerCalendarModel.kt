package com.gardafen.members.sdk.data.calendar

import com.gardafen.members.sdk.utils.Logger
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class DatePickerCalendarModel(fieldData: JSONObject, timezone: TimeZone): CalendarDataModel(fieldData, timezone) {
    val timePickerTitle: String = fieldData.optString("time_picker_title")

    private val minHour: Int = fieldData.optInt("min_hour", 0)
    private val maxHour: Int = fieldData.optInt("max_hour", 23)
    private val minuteIncrement: Int = fieldData.optInt("minute_increment", 15)

    /**
     * Stay uninitialized if "selections" is missing or its first element is malformed, so reading
     * them then throws.
     */
    lateinit var placeholders: Array<String?>
    lateinit var nameValues: Array<String?>

    init {
        try {
            val jsonArray = fieldData.getJSONArray("selections")

            placeholders = arrayOfNulls(jsonArray.length())
            nameValues = arrayOfNulls(jsonArray.length())

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                placeholders[i] = jsonObject.getString("placeholder")
                nameValues[i] = jsonObject.getString("name")
            }
        } catch (e: JSONException) {
            Logger.TDLogE(this, "Selections not found: $fieldData")
            Logger.TDLogE(this, e.message)
        }
    }

    /**
     * Calculate a list of time strings based on if the provided calendar date matches start date or end date
     *
     * @param selectedDay - the selected calendar day
     * @return string array of times
     */
    fun getTimeList(selectedDay: Calendar): Array<String> {
        // Only hour and minute are taken; on days other than start or end the range is minHour:00
        // to maxHour:00.
        var dateStart: LocalDateTime = if (isSameDay(selectedDay, startDate)) LocalDateTime().withHourOfDay(startDate.get(Calendar.HOUR_OF_DAY)).withMinuteOfHour(startDate.get(Calendar.MINUTE)) else LocalDateTime().withHourOfDay(minHour).withMinuteOfHour(0)
        val dateEnd: LocalDateTime = if (isSameDay(selectedDay, endDate)) LocalDateTime().withHourOfDay(endDate.get(Calendar.HOUR_OF_DAY)).withMinuteOfHour(endDate.get(Calendar.MINUTE)) else LocalDateTime().withHourOfDay(maxHour).withMinuteOfHour(0)


        val timeList = ArrayList<String>()
        val dateTimeFormatter = DateTimeFormat.shortTime()
        // Both ends are inclusive: with defaults 0 to 23 in steps of 15 this yields 00:00 through
        // 23:00, 93 entries.
        while(dateStart.isBefore(dateEnd) || dateStart.isEqual(dateEnd)){
            timeList.add(dateStart.toString(dateTimeFormatter))
            dateStart = dateStart.plusMinutes(minuteIncrement)
        }

        return timeList.toTypedArray()
    }

    /**
     * Compares calendar day only, each in its own calendar's time zone.
     */
    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }


    /**
     * A day is allowed if it is the start or end day, or lies strictly between them; the
     * start day is refused when no times remain on it.
     */
    override fun isDateSelectable(date: Date): Boolean {
        val c = DateTime(date)

        //Check if the day fall between start and end dates
        val allowedDate = (
            ((c.dayOfYear == startDate.get(Calendar.DAY_OF_YEAR) && c.year == startDate.get(Calendar.YEAR)) ||
                (c.dayOfYear == endDate.get(Calendar.DAY_OF_YEAR) && c.year == endDate.get(Calendar.YEAR))) ||
                (date.after(startDate.time) && date.before(endDate.time))
        )

        //Check if it is start date. if yes, check if time list is valid
        val isStartDate = isSameDay(Calendar.getInstance().apply{time = date}, startDate)
        // Only the start day is checked for an empty time list; the end day is not.
        val allowStartDate = !(isStartDate && getTimeList(
                Calendar.getInstance().apply{ time = date }).isEmpty())

        //Selectable only if allowed day is true, and is not start date, or if it is a start date, it is a valid selectable time
        return allowedDate && allowStartDate
    }
}
