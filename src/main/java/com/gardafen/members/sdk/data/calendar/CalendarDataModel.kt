/*
 * Parses start_date and end_date from field JSON into Calendars shown in a given time zone and
 * gives subclasses a hook to restrict which days are selectable. The date properties are set
 * before the init block runs, so subclass code sees dates that are already parsed.
 */
package com.gardafen.members.sdk.data.calendar

import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.Logger
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

open class CalendarDataModel(fieldData: JSONObject, val timezone: TimeZone) {
    /**
     * Pattern expects an offset such as +0000 with no colon, which is why input is passed through
     * removeTimezoneColon first.
     */
    val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    val startDate: Calendar = parseDate(fieldData.optString("start_date"), false)
    val endDate: Calendar = parseDate(fieldData.optString("end_date"), true)

    init {
        iso8601Format.timeZone = TimeZone.getTimeZone("UTC")
        startDate.timeZone = timezone
        endDate.timeZone = timezone
    }

    private fun parseDate(date: String?, isEndDate: Boolean): Calendar {
        val c = Calendar.getInstance()
        // A missing or blank value leaves c at the current moment.
        if (date != null && date.isNotBlank()) {
            val dateString = CalendarUtils.removeTimezoneColon(date)
            try {
                c.time = iso8601Format.parse(dateString)!!
            } catch (e: ParseException) {
                Logger.TDLogE(this, "Failed to parse calendar date: $dateString")
                // A bad end date falls back to one week from now, so a parse failure on the 3rd
                // yields the 10th.
                if (isEndDate) {
                    c.add(Calendar.WEEK_OF_YEAR, 1)
                }
            }
        }
        return c
    }

    /**
     * The base model allows every date; subclasses narrow it.
     */
    open fun isDateSelectable(date: Date): Boolean {
        return true
    }
}
