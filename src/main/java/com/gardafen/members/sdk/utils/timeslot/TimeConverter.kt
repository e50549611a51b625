/*
 * Converts a 12-hour reading with an AM/PM suffix into a Time. It builds text, parses it with a
 * US-locale "hh:mm a" pattern, and reads the result back through one shared Calendar. Text that
 * fails to parse yields null.
 */
package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.extensions.time
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeConverter {

    private val timeFormat12Format: SimpleDateFormat by lazy {
        SimpleDateFormat("hh:mm a", Locale.US)
    }
    private val calendar = Calendar.getInstance()

    fun convert12toTime(hour: Int, minute: Int, suffix: TimeSuffix): Time? {
        // Neither the hour nor the minute is zero-padded, so 9, 5, PM becomes "9:5 PM".
        val time = "$hour:$minute $suffix"
        return timeFormat12Format.parseOrNull(time)?.let {
            calendar.time = it
            calendar.time()
        }
    }

    private fun SimpleDateFormat.parseOrNull(source: String): Date? {
        return try {
            parse(source)
        } catch (e: Throwable) {
            null
        }
    }
}
