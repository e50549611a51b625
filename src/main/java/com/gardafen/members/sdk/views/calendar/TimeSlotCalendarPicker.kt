/*
 * Booking field where the user picks a day on the calendar and then one of that day's fixed time
 * slots. Picking a date titles the day and refills the slot grid from the model. The value merges
 * the picked day with the slot's hour and minute and is formatted as ISO 8601. A value passed to
 * setFieldValue is only stored. A one-shot listener applies it after the grid's first layout, when
 * the cell width is known. Without a stored value, the model's start date is selected instead.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.TimeSlotCalendarModel
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.views.TDCalendarPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * A calendar picker that handles fixed time slots.
 *
 */
class TimeSlotCalendarPicker(activityBase: ActivityBase, field: Field, baseViewController: IFieldControllerActions)
    : CalendarPickerBase<TimeSlotCalendarModel>(activityBase, field, baseViewController) {

    /**
     * Uses the default locale and zone; the trailing space is part of the title text, e.g.
     * "Friday, March 14 ".
     */
    private val dayFormat = SimpleDateFormat("EEEE, MMMM d ")
    private var pendingValue : String? = null

    init {
        // Must run first, because the listeners below and every later call read calendarDataModel.
        loadCalendar(activityBase)
        findViewById<TDCalendarPicker>(R.id.calendar_view)!!.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateUnselected(date: Date) {}

            override fun onDateSelected(date: Date) {
                dateSelected(date)
            }
        })
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.setMargins(10, 10)
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Removed at once so that later relayouts do not reset the user's choice.
                findViewById<SelectionGrid>(R.id.time_slot_grid)!!.removeOnLayoutChangeListener(this)
                if (null != pendingValue)  {
                    setValue(pendingValue!!)
                    pendingValue = null
                } else {
                    findViewById<TDCalendarPicker>(R.id.calendar_view)!!.selectDate(calendarDataModel.startDate.time)
                    dateSelected(calendarDataModel.startDate.time)
                }
            }
        })
    }

    private fun dateSelected(date: Date) {
        val view = findViewById<TextView>(R.id.day_title)!!
        view.text  = dayFormat.format(date)
        val timesForDay = calendarDataModel.getTimesForDay(date)
        // Days with no slot list show an empty grid.
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.setSelections(timesForDay ?: emptyList())
    }

    override fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone) =
            TimeSlotCalendarModel(fieldDataJ, timeZone)

    override fun isValid(): Boolean {
        // True only when both a date and a slot are chosen.
        return getFieldValue() != null
    }

    override fun getLayout(): Int {
        return R.layout.gardafen_calendar_picker_slots
    }

    override fun getFieldValue(): Any? {
        val option = findViewById<SelectionGrid>(R.id.time_slot_grid)!!.selectedOption()
        val tdCalendarPicker = findViewById<TDCalendarPicker>(R.id.calendar_view)!!
        // The grid reports the text "null" when no slot is chosen.
        if (tdCalendarPicker.selectedDate != null && option != "null") {
            val startDate = tdCalendarPicker.selectedDate
            val selectedDay = DateTime(startDate)
            val calendarFromTime = Calendar.getInstance(targetTimeZone)
            calendarFromTime.time = calendarDataModel.timeFormat!!.parse(option)

            val calendar = CalendarUtils.getCleanCalendar(targetTimeZone)
            // Joda months run 1-12, while Calendar months run 0-11.
            calendar[Calendar.MONTH] = selectedDay.monthOfYear - 1
            calendar[Calendar.DAY_OF_MONTH] = selectedDay.dayOfMonth
            calendar[Calendar.YEAR] = selectedDay.year
            // Only the hour and minute come from the slot. Example: picking the 14th and a slot
            // parsed as 09:30 gives the 14th at 09:30 in targetTimeZone.
            calendar[Calendar.HOUR_OF_DAY] = calendarFromTime[Calendar.HOUR_OF_DAY]
            calendar[Calendar.MINUTE] = calendarFromTime[Calendar.MINUTE]

            return calendarDataModel.iso8601Format.format(calendar.time)
        }
        return null
    }

    private fun setValue(value: String) {
        // The clone is set to UTC so that the model's shared formatter keeps its own zone.
        val clone: SimpleDateFormat = calendarDataModel.iso8601Format.clone() as SimpleDateFormat
        clone.timeZone = TimeZone.getTimeZone("UTC")
        val date = clone.parse(value)
        // Formatting with the same timeFormat as the slot labels gives text that select can match
        // exactly; if nothing matches, no slot is selected.
        val time = calendarDataModel.timeFormat.format(date)
        findViewById<TDCalendarPicker>(R.id.calendar_view)!!.selectDate(date)
        dateSelected(date)
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.select(time)
    }

    override fun setFieldValue(value: Any?) {
        // Null, non-string and empty values are ignored; the stored value is read only by the
        // one-shot layout listener in init.
        if(value is String && value.isNotEmpty()) {
            pendingValue = value
        }
    }

    override fun getErrorMessageCode(): String = "calendar_error_select_option"

    companion object {
        var TYPE = "formCalendarPickerSlots"

        fun create(context: ActivityBase, root: ViewGroup,
                   field: Field, position: Int,
                   controllerActions: IFieldControllerActions): Boolean {
            val timeSlotCalendarPicker = TimeSlotCalendarPicker(context, field, controllerActions)
            UIFactory.Helpers.addToRootView(timeSlotCalendarPicker, root, position)
            // Field layout parameters are applied only under a ConstraintLayout root, and the
            // method returns true in every case.
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
