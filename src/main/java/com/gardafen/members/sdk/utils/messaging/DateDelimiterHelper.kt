/*
 * Keeps a chat container's date delimiter views in step with its message bubbles. Each bubble's
 * timestamp is parsed and cut to the start of its day. A delimiter is inserted where a new day
 * begins, and repeated or back-to-back delimiters are removed. New delimiters are Field objects
 * typed "dateDelimiter" that carry their DateTime under "dateTime", so later passes can read the
 * day back. removeDateDelimiterFields strips those fields from a Screen.
 */
package com.gardafen.members.sdk.utils.messaging

import android.view.ViewGroup
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.isAtLeastADayAfter
import com.gardafen.members.sdk.utils.isCurrentWeek
import com.gardafen.members.sdk.utils.isTheSameDay
import com.gardafen.members.sdk.utils.isToday
import com.gardafen.members.sdk.utils.isYesterday
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.formatDateForMessages
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubble
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateDelimiterHelper {
    /**
     * A single shared formatter, because Joda DateTimeFormatter instances are immutable and
     * thread-safe.
     */
    private val timestampFormatter: DateTimeFormatter = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ")

    /**
     * Removes every field whose type is "dateDelimiter", which is the type createFieldForDate
     * assigns.
     */
    fun removeDateDelimiterFields(screen: Screen) {
        screen.fields.removeAll {
            it.type == "dateDelimiter"
        }
    }

    // Inserts a delimiter before the first message of each day and drops redundant or adjacent delimiters.
    fun updateDateDelimiterViews(vc: BaseViewController, containerView: ViewGroup) {
        // The index i is adjusted by hand around every insert and remove, so that after each step
        // it still points at the view being examined.
        var previousDateDelimiter: DateDelimiterView? = null
        var lastSubviewWasDateDelimiter: Boolean? = null
        var i = 0
        while (i < containerView.childCount) {
            val view = containerView.getChildAt(i)
            if (view is MessagingBubble) {
                // The time is cut to the start of the day, so comparisons against delimiters look
                // at calendar days and not at clock times.
                val time = view.chatMessage.data.timestamp?.let { parseDate(it) }?.withTimeAtStartOfDay()
                val preTime = previousDateDelimiter?.let { getDateTime(it) }

                // Removing the earlier delimiter shifts the current bubble down one place, so i--
                // keeps i on the bubble.
                if (preTime != null && time != null && preTime.isAtLeastADayAfter(time)) {
                    containerView.removeView(previousDateDelimiter)
                    i--
                }

                // The new delimiter goes in at i, which pushes the bubble to i+1. The i++ keeps i
                // on the bubble, and the loop's own i++ then moves past it.
                if (time != null && (preTime == null || !preTime.isTheSameDay(time))) {
                    val delimiterView = insertDelimiterView(time, vc, containerView, i)
                    previousDateDelimiter = delimiterView
                    i++
                }

                lastSubviewWasDateDelimiter = false
            } else if (view is DateDelimiterView) {
                // A delimiter is dropped when it shows the same day as the previous delimiter, or
                // when it comes straight after another delimiter with no bubble between them.
                if (previousDateDelimiter != null) {
                    val viewTime = getDateTime(view)
                    val previousTime = previousDateDelimiter.let { getDateTime(it) }

                    if ((viewTime != null && previousTime != null && previousTime.isTheSameDay(viewTime))
                        || lastSubviewWasDateDelimiter == true) {
                        containerView.removeViewAt(i)
                        i--
                    }
                }

                if (containerView.indexOfChild(view) != -1) previousDateDelimiter = view
                lastSubviewWasDateDelimiter = true
            }
            i++
        }
    }

    private fun getDateTime(bubble: MessagingBubble): DateTime? {
        return bubble.chatMessage.data.timestamp?.let { parseDate(it) }?.withTimeAtStartOfDay()
    }

    private fun getDateTime(dateDelimiterView: DateDelimiterView): DateTime? {
        // Reads the day that createFieldForDate stored. The result is null if the field, the key
        // or a DateTime value is missing.
        return dateDelimiterView.field?.data?.get("dateTime") as? DateTime
    }

    private fun insertDelimiterView(
        dateTime: DateTime,
        vc: BaseViewController,
        root: ViewGroup,
        pos: Int
    ): DateDelimiterView? {
        val field = createFieldForDate(dateTime)
        // When vc.createViewForField reports success, the child now at pos is returned only if it
        // is a DateDelimiterView. Any other outcome gives null.
        if (vc.createViewForField(root, pos, field)) {
            val view = root.getChildAt(pos)
            return if (view is DateDelimiterView) view
            else null
        }
        return null
    }

    private fun parseDate(stringDate: String): DateTime? {
        // The fixed pattern is tried first. Any exception it throws falls back to
        // Misc.dateTimeFromRawFormatMCV2.
        return try {
            timestampFormatter.parseDateTime(stringDate)
        } catch (ex: Exception) {
            Misc.dateTimeFromRawFormatMCV2(stringDate)
        }
    }

    private fun createFieldForDate(dateTime: DateTime): Field {
        // Uppercasing with Locale.ROOT keeps the casing rules the same on every device locale.
        val date = getDelimiterTitleForDate(dateTime)
            .uppercase(Locale.ROOT)

        return Field().apply {
            this.title = date
            this.type = "dateDelimiter"
            this.name = date
            // getDateTime(DateDelimiterView) reads this entry back.
            this.data["dateTime"] = dateTime
        }
    }

    private fun getDelimiterTitleForDate(dateTime: DateTime): String {
        // Checks run in order: today, yesterday, a weekday name within the current week, and
        // otherwise formatDateForMessages. A missing localized string gives an empty title.
        return if (dateTime.isToday()) {
            "TODAY".localized() ?: ""
        } else if (dateTime.isYesterday()) {
            "YESTERDAY".localized() ?: ""
        } else if (dateTime.isCurrentWeek()) {
            dateTime
                .dayOfWeek()
                .getAsText(Locale.getDefault())
        } else dateTime.formatDateForMessages()
    }
}
