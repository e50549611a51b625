/*
 * Joda-Time DateTime extensions that compare a date with now or with another date by calendar day
 * or by week, ignoring the time of day. Day checks go through daysBetweenAtStartOfDay, and week
 * checks compare weekyear and week number.
 */
@file:JvmName("DateTimeUtils")

package com.gardafen.members.sdk.utils

import org.joda.time.DateTime
import org.joda.time.Days

/**
 * @return true if date is today, false otherwise
 */
fun DateTime.isToday(): Boolean {
    val otherTime = DateTime.now()
    return daysBetweenAtStartOfDay(this, otherTime) == Days.ZERO
}

/**
 * @return true if date is yesterday, false otherwise
 */
fun DateTime.isYesterday(): Boolean {
    val otherTime = DateTime.now()
    // A count of 1 means this date falls on the calendar day before today.
    return daysBetweenAtStartOfDay(this, otherTime).days == 1
}

/**
 * @return true if date is this week, false otherwise
 */
fun DateTime.isCurrentWeek(): Boolean {
    val otherTime = DateTime.now()
    return isTheSameWeek(otherTime)
}

/**
 * @return true if given date is the same date, false otherwise
 */
fun DateTime.isTheSameDay(dateTime: DateTime): Boolean {
    return daysBetweenAtStartOfDay(this, dateTime) == Days.ZERO
}

/**
 * @return true if given date is the same week, false otherwise
 */
fun DateTime.isTheSameWeek(dateTime: DateTime): Boolean {
    val thisWeek = withTimeAtStartOfDay().weekOfWeekyear
    val theOtherDateTime = dateTime.withTimeAtStartOfDay()
    val otherWeek = theOtherDateTime.weekOfWeekyear

    // Both the weekyear and the week number must match, so equal week numbers in different
    // weekyears fail.
    return weekyear == dateTime.weekyear && thisWeek - otherWeek == 0
}

/**
 * @return true if this date is at least a day after the given date, false otherwise
 */
fun DateTime.isAtLeastADayAfter(dateTime: DateTime): Boolean = daysBetweenAtStartOfDay(this, dateTime).days < 0

/**
 * @return number of days between two date, it calculate based on the start of the day
 */
private fun daysBetweenAtStartOfDay(date1: DateTime, date2: DateTime): Days {
    // Truncating both values to midnight counts calendar days. For example, day 2 at 23:00 to day
    // 3 at 01:00 gives 1, not 0. A negative count means date2 is on an earlier day.
    val localDate1 = date1.withTimeAtStartOfDay()
    val localDate2 = date2.withTimeAtStartOfDay()

    return Days.daysBetween(localDate1, localDate2)
}
