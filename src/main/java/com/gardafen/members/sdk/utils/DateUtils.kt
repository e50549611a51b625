package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ApiInstance
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat

const val SENT_PREFIX = "Sent:"

/**
 * Formats a date string from the Message Inbox.
 */
fun formatDateForMessageInbox(
    dateString: String
): String {
    val dateTime: DateTime? = Misc.dateTimeFromRawFormatMCV2(dateString)
    return formatDateForMessageInbox(dateTime)
}

/**
 * Formats a date string from the Message Room.
 *
 * @param dateString Formatted date/time string.
 * @param format Source date format of [dateString].
 * @param attachPrefix Define if the resulting date should have a "Sent:" string.
 */
fun formatDateForMessageRoom(
    dateString: String? = null,
    format: String? = null,
    attachPrefix: Boolean = true
): String {
    // 'sent' prefix
    val sentString: String = ApiInstance.activityHelper.getLocalizedString(SENT_PREFIX)
    // Quotes make the localized prefix literal text in the Joda pattern.
    val localizedPrefix: String = if (attachPrefix) "'$sentString'" else ""

    // Destination date format
    val datePattern = "$localizedPrefix hh:mm a"

    // If the date string is empty, use now.
    if (dateString.isNullOrEmpty()) {
        // A null or empty input formats the current time instead.
        return DateTime.now()
            .toString(datePattern)
    }

    // Parsing
    val parsedDate: DateTime = try {
        // A null or invalid format throws, falling back to the raw MCV2 parser.
        val formatter = DateTimeFormat.forPattern(format)
        formatter.parseDateTime(dateString)
    } catch (e: Exception) {
        Misc.dateTimeFromRawFormatMCV2(dateString)
    }

    // Return
    return parsedDate.toString(datePattern)
}

/**
 * Formats a date from the Message Inbox.
 *
 * @param updated Date from the Message Inbox.
 * @param now Current date (default: [DateTime.now]).
 */
private fun formatDateForMessageInbox(
    updated: DateTime?,
    now: DateTime = DateTime.now()
): String {
    // No date? Don't try to guess anything.
    if (updated == null) {
        return ""
    }

    // Diff between dates
    val days: Int = Days.daysBetween(updated, now)
        .days

    // Day difference between the message time and now; future dates give negative values and fall
    // through to the full date.
    return when (days) {
        0 -> {
            val minutes: Int = Minutes.minutesBetween(updated, now)
                .minutes

            // 'Just Now'
            if (minutes == 0) {
                ApiInstance.activityHelper.getLocalizedString("Just now")
            }

            // 'x minutes ago'
            else if (1 <= minutes && 60 >= minutes) {
                ApiInstance.activityHelper.getLocalizedString("%s minutes ago", minutes)
            }

            // 'x hours ago'
            else {
                ApiInstance.activityHelper.getLocalizedString(
                    "%s hours ago",
                    Hours.hoursBetween(updated, now)
                        .hours
                )
            }
        }

        // Yesterday
        1 -> {
            ApiInstance.activityHelper.getLocalizedString("Yesterday")
        }

        // 2 to 7 days ago
        in 2..7 -> {
            // Same week? Return only the day of the week.
            if (updated.weekOfWeekyear() == now.weekOfWeekyear()) {
                ApiInstance.activityHelper.getLocalizedString(updated.dayOfWeek().asShortText)
            }

            // Otherwise, return the date in the format MM/dd/YYYY
            else {
                // Uppercase YYYY is Joda's year-of-era pattern.
                updated.toString("MM/dd/YYYY")
            }
        }

        // Return the date in the format MM/dd/YYYY
        else -> {
            updated.toString("MM/dd/YYYY")
        }
    }
}

/**
 * Formats a message date that is older than the current week, in the format MM/dd/YYYY.
 */
fun DateTime.formatDateForMessages(): String = toString("MM/dd/YYYY")
