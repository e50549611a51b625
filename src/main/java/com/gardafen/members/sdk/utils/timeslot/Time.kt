/*
 * Holds a 24-hour clock time; out-of-range hours or minutes throw IllegalArgumentException, and it
 * prints as zero-padded HH:mm.
 */
package com.gardafen.members.sdk.utils.timeslot

data class Time(val hour: Int, val minute: Int) {

    init {
        assertHour(hour)
        assertMinute(minute)
    }

    override fun toString() = String.format("%02d:%02d", hour, minute)

    companion object {
        fun assertHour(hour: Int) = require(hour in 0..23) { "Hour must be in range 0..23" }
        fun assertMinute(minute: Int) = require(minute in 0..59) { "Minute must be in range 0..59" }
    }
}
