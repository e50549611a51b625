/*
 * Helpers that change a Calendar's time of day in place and convert it to and from the hour-minute
 * Time type.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.utils.timeslot.Time
import java.util.Calendar

// Rounds the given field up to the next multiple of step.
internal fun Calendar.ceil(field: Int, step: Int) {
    val remainder = (get(field) % step)
    if (remainder != 0) {
        // E.g. minute 52, step 15: remainder 7, adds 8 to reach 60, which add carries into the
        // next hour as minute 0.
        add(field, step - remainder)
    }
}

internal fun Calendar.clearToMidnight() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

internal fun Calendar.setToCurrentTime() {
    timeInMillis = System.currentTimeMillis()
}

internal fun Calendar.time() = Time(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE))

/**
 * Returns the same Calendar, so calls can be chained.
 */
internal fun Calendar.set(time: Time) = apply {
    set(Calendar.HOUR_OF_DAY, time.hour)
    set(Calendar.MINUTE, time.minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}
