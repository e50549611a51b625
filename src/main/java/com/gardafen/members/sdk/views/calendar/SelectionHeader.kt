/*
 * Lays out a row of equal-width tabs, one per placeholder, where each tab holds a picked date and
 * optional time. Taps and the select helpers move a single selection, tracked by selectedIndex,
 * and report it to OnItemSelectListener. The host then writes the chosen date and time into the
 * selected tab with updateSelection. It reads the tabs back through the getters and flags
 * duplicates or gaps with setErrorStatus. setSelections must run first, since it builds the tabs
 * and selects the first one.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.accessibility.SelectionHeaderAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.setPulseErrorState
import com.gardafen.ui.NumberUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SelectionHeader(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Both formatters share the zone set by setTimezone, so the date and time lines of a tab use
     * the same zone.
     */
    private val dateFormat = SimpleDateFormat(SELECTION_ITEM_DATE_FORMAT, Locale.getDefault())
    private val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    private val selectionTextViews: MutableList<SelectionHeaderTextView> = ArrayList()
    private var onItemSelectListener: OnItemSelectListener? = null
    /**
     * -1 means no tab is selected yet; setSelections sets it to 0 by selecting the first tab.
     */
    private var selectedIndex = -1

    init {
        orientation = HORIZONTAL
        minimumHeight = NumberUtils.dpToPx(SELECTION_HOLDER_HEIGHT_DP)
    }

    fun setTimezone(timezone: TimeZone) {
        dateFormat.timeZone = timezone
        timeFormat.timeZone = timezone
    }

    /**
     * Appends one tab per placeholder and selects the first, so the array must hold at least one
     * entry or indexing the first tab throws.
     */
    fun setSelections(placeholders: Array<String>) {
        placeholders.forEachIndexed { i, item ->
            val selectionTextView = SelectionHeaderTextView(context).apply {
                placeholder = item
                // Zero width with weight 1 splits the row evenly. The margins apply only to inner
                // edges: with three tabs the first gets 0/6dp, the middle 6/6dp and the last
                // 6/0dp, leaving 12dp gaps and flush outer edges.
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                    setMargins(
                        if (i > 0) NumberUtils.dpToPx(SELECTION_ITEM_HORIZONTAL_MARGIN_DP) else 0,
                        0,
                        if (i < placeholders.size - 1) NumberUtils.dpToPx(SELECTION_ITEM_HORIZONTAL_MARGIN_DP) else 0,
                        0,
                    )
                }
                setOnClickListener { selectItemView(this) }
                ViewCompat.setAccessibilityDelegate(this, SelectionHeaderAccessibilityDelegate(this, item))
            }
            selectionTextViews.add(selectionTextView)
            addView(selectionTextView)
        }

        if (ApiInstance.isAutomatedTesting) {
            selectionTextViews.forEachIndexed {
                    // Labels tabs by one-based position plus placeholder, for example "_Tab_1_"
                    // followed by the first placeholder.
                    index, view ->
                view.contentDescription = "_Tab_${index + 1}_" + placeholders.getOrNull(index)
            }
        }

        selectItemView(selectionTextViews[0])
    }

    /**
     * Passing false clears every tab's error state, because both predicates require errorStatus.
     */
    fun setErrorStatus(errorStatus: Boolean) {
        if (isAllItemsSelected()) {
            // Once every item is filled, only items that share a date with another item are flagged
            val groupRepeatedNullable = selectionTextViews
                .groupingBy { it.calendar }
                .eachCount()
                .filter {
                    it.value > 1
                }

            setItemsErrorStatus { errorStatus && groupRepeatedNullable.isNotEmpty() && groupRepeatedNullable.keys.any { date -> date == it.calendar } }
        } else {
            // While some tab is incomplete, only tabs lacking a date or a time are flagged.
            setItemsErrorStatus { errorStatus && !it.isValid() }
        }
    }

    private fun setItemsErrorStatus(updatePredicate: (SelectionHeaderTextView) -> (Boolean)) =
        selectionTextViews.forEach {
            it.setPulseErrorState(updatePredicate(it))
        }

    fun setOnItemSelectListener(onSelectListener: OnItemSelectListener) {
        this.onItemSelectListener = onSelectListener
    }

    /**
     * Writes into whichever tab is currently selected; the caller's dateCalendar receives the hour
     * and minute and is stored as that same instance.
     */
    fun updateSelection(dateCalendar: Calendar, timeCalendar: Calendar?) {
        if (selectedIndex > selectionTextViews.size) {
            return
        }

        val selectionItem: SelectionHeaderTextView = selectionTextViews[selectedIndex]

        timeCalendar?.let {
            dateCalendar[Calendar.HOUR_OF_DAY] = timeCalendar[Calendar.HOUR_OF_DAY]
            dateCalendar[Calendar.MINUTE] = timeCalendar[Calendar.MINUTE]
            selectionItem.isTimeSelected = true
        } ?: run {
            selectionItem.isTimeSelected = false
        }

        selectionItem.calendar = dateCalendar
        selectionItem.text = getItemFormattedDateText(dateCalendar.time, timeCalendar?.time)
    }

    /**
     * Advances only to an empty next tab, so already-filled tabs are not revisited; on the last
     * tab nothing happens.
     */
    fun selectNextItem() {
        if (selectedIndex < selectionTextViews.size - 1 &&
            selectionTextViews[selectedIndex + 1].calendar == null
        ) {
            selectItemView(selectionTextViews[selectedIndex + 1])
        }
    }

    fun selectFirstInvalidItem() {
        val firstInvalidItem = getFirstInvalidItem()

        if (firstInvalidItem != null) {
            selectItemView(firstInvalidItem)
        }
    }

    fun isAllItemsSelected() = selectionTextViews
        .all { it.calendar != null && it.isTimeSelected }

    /**
     * True when no tab already holds an equal Calendar, so a value can be checked before it is
     * assigned.
     */
    fun isDateValid(date: Calendar) =
        selectionTextViews.none { it.calendar == date }

    fun getSelectionItems() = selectionTextViews

    fun getSelectionItemsSize(): Int = getSelectionItems().size

    fun getCalendars() = selectionTextViews.map { it.calendar }

    fun getSelectedDateIndex(): Int = selectedIndex

    fun getSelectedItem(): SelectionHeaderTextView = selectionTextViews[selectedIndex]

    private fun getFirstInvalidItem(): SelectionHeaderTextView? =
        selectionTextViews.firstOrNull { !it.isValid() }

    fun getLastInvalidItem(): SelectionHeaderTextView? =
        selectionTextViews.lastOrNull { !it.isValid() }

    /**
     * Produces a date line in "EE, MMM d" form, followed by a second line with the locale's short
     * time when a time is given.
     */
    private fun getItemFormattedDateText(date: Date, time: Date?): String {
        var dateStr = dateFormat.format(date)

        time?.let {
            dateStr += LINE_BREAK + timeFormat.format(time)
        }

        return dateStr
    }

    /**
     * Reselecting the current tab returns early, so the listener is not called again for it.
     */
    private fun selectItemView(selectionTextView: SelectionHeaderTextView) {
        if (selectedIndex != -1 &&
            selectionTextViews.size > selectedIndex &&
            selectionTextView == selectionTextViews[selectedIndex]
        ) {
            return
        }

        // The selected tab stops being focusable while the previous one regains focusability and
        // loses its selected state.
        selectionTextView.isFocusable = false
        selectionTextView.isSelected = true

        if (selectedIndex >= 0) {
            val previousSelectionTextView = selectionTextViews[selectedIndex]
            previousSelectionTextView.isFocusable = true
            previousSelectionTextView.isSelected = false
        }

        selectedIndex = selectionTextViews.indexOf(selectionTextView)

        // Reports the newly selected tab together with its stored Calendar, which is null for an
        // unfilled tab.
        onItemSelectListener?.onItemSelect(selectionTextView, selectionTextViews[selectedIndex].calendar)
    }

    interface OnItemSelectListener {
        fun onItemSelect(view: View, calendar: Calendar?)
    }

    class SelectionHeaderTextView(context: Context) : SelectionItemTextView(context) {
        var calendar: Calendar? = null
        var isTimeSelected = false

        /**
         * The placeholder is shown only while the text is empty, so setting it never overwrites a
         * formatted date.
         */
        var placeholder: String? = null
            set(value) {
                field = value
                if (text.isNullOrEmpty()) {
                    text = value
                }
            }

        /**
         * Unlike the base class, the error state colours the text only when this tab is selected,
         * and there is no disabled branch, so disabled falls back to the default colour.
         */
        override fun updateTextColorToState(state: AnimationViewStateListDrawable.State, fraction: Float) {
            val curColor = currentTextColor

            val newColor: Int = when (state) {
                AnimationViewStateListDrawable.State.SELECTED,
                AnimationViewStateListDrawable.State.PRESSED -> {
                    SELECTION_TEXT_COLOR
                }

                AnimationViewStateListDrawable.State.ERROR -> {
                    if (isSelected) {
                        ERROR_TEXT_COLOR
                    } else {
                        DEFAULT_TEXT_COLOR
                    }
                }
                else -> {
                    DEFAULT_TEXT_COLOR
                }
            }

            if (curColor != newColor) {
                setTextColor(ColorUtils.blendARGB(curColor, newColor, fraction))
            }
        }

        /**
         * A tab counts as complete only when both a date and a time have been written by
         * updateSelection.
         */
        fun isValid() = calendar != null && isTimeSelected

        companion object {
            private const val SELECTION_TEXT_COLOR = 0xFF0060FC.toInt()
            private const val DEFAULT_TEXT_COLOR = 0xFF565757.toInt()
            private const val ERROR_TEXT_COLOR = 0xFFC9311A.toInt()
        }
    }

    companion object {
        private const val SELECTION_ITEM_HORIZONTAL_MARGIN_DP = 6

        private const val SELECTION_HOLDER_HEIGHT_DP = 62

        private const val SELECTION_ITEM_DATE_FORMAT = "EE, MMM d"

        private const val LINE_BREAK = "\n"
    }
}
