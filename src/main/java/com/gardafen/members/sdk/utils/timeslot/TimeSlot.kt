/*
 * Pairs a Day with a Time, as built by Day.with.
 */
package com.gardafen.members.sdk.utils.timeslot

data class TimeSlot(val day: Day, val time: Time)
