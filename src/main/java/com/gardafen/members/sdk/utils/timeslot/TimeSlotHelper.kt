/*
 * Picks the slot nearest a requested day and time inside a daily window, from minHourOfDay:00 to
 * maxHourOfDay:00, stepped by stepInMinutes. All calendars carry today's date, so only the clock
 * time is compared. They are reused fields, so each call overwrites them.
 */
package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.extensions.ceil
import com.gardafen.members.sdk.utils.extensions.clearToMidnight
import com.gardafen.members.sdk.utils.extensions.set
import com.gardafen.members.sdk.utils.extensions.setToCurrentTime
import com.gardafen.members.sdk.utils.extensions.time
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Helper class that finds the closest available time slot, like "12:30 AM of TOMORROW"
 */

class TimeSlotHelper(
    minHourOfDay: Int,
    maxHourOfDay: Int,
    timeZone: String? = null,
    private val stepInMinutes: Int = 15,
    var delayFromNowInSec: Float = 0.0f
) {

    init {
        Time.assertHour(minHourOfDay)
        Time.assertHour(maxHourOfDay)
    }

    /**
     * Must stay above min, max and input, because their initializers call todayMidnightCalendar,
     * which reads this value. A null leaves the calendars in the default zone.
     */
    private val requestedTimeZone = try {
        TimeZone.getTimeZone(timeZone)
    } catch (_: Throwable) {
        null
    }

    private val delayFromNowInMillis get() = (delayFromNowInSec * 1000).roundToInt()

    private val min = todayMidnightCalendar(minHourOfDay)
    private val max = todayMidnightCalendar(maxHourOfDay)
    private val input = todayMidnightCalendar()
    private val soonestAvailable = Calendar.getInstance()

    fun findClosestAvailableSlot(toSlot: TimeSlot): TimeSlot {
        input.set(toSlot.time)
        input.ceil(Calendar.MINUTE, stepInMinutes)

        return when (toSlot.day) {
            Day.TODAY -> {
                soonestAvailable.setToCurrentTime()
                soonestAvailable.add(Calendar.MILLISECOND, delayFromNowInMillis)
                soonestAvailable.ceil(Calendar.MINUTE, stepInMinutes)
                // The soonest moment today is now plus the delay, stepped up, but never before the
                // window opens.
                val earliest = soonestAvailable.coerceAtLeast(min)

                // Take a window of 8..20. At 19:45, a request for 09:00 today becomes 19:45 today.
                // At 20:30 the window is gone, so the slot is tomorrow at 08:00.
                when {
                    earliest <= max -> Day.TODAY.with(
                        input.coerceIn(earliest, max).time()
                    )
                    else -> Day.TOMORROW.with(min.time())
                }
            }
            // Tomorrow has no "now" limit, so the request is only clamped to the window.
            Day.TOMORROW -> Day.TOMORROW.with(input.coerceIn(min, max).time())
        }
    }

    private fun todayMidnightCalendar(initialHour: Int? = null): Calendar =
        Calendar.getInstance().also { calendar ->
            calendar.clearToMidnight()

            requestedTimeZone?.let { calendar.timeZone = it }
            initialHour?.let { calendar[Calendar.HOUR_OF_DAY] = it }
        }
}
