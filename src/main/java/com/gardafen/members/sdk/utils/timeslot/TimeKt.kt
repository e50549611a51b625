package com.gardafen.members.sdk.utils.timeslot

/**
 * @return The time slot combining this day with the given time
 */
fun Day.with(time: Time) = TimeSlot(this, time)
