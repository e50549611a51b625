/*
 * The constructor wires the calendar to refill the time grid on each picked day. It then waits for
 * the grid's first layout to select something: a value stored by setFieldValue, or else the
 * model's start date. getFieldValue joins the picked day and the grid's chosen time text into one
 * calendar in the target time zone and formats it. setValue does the reverse.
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
import com.gardafen.members.sdk.data.calendar.DatePickerCalendarModel
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.views.TDCalendarPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

/**
 * A calendar picker for a free date and time: the member picks a day between the model's start
 * and end dates, then one of the times the model lists for that day. The value is the chosen day
 * and time in ISO 8601.
 */
class FormCalendarPicker(activityBase: ActivityBase, field: Field, baseViewController: IFieldControllerActions)
    : CalendarPickerBase<DatePickerCalendarModel>(activityBase, field, baseViewController) {

    /**
     * The day heading used when the model gives no title, formatted in the default locale.
     */
    private val dayFormat = SimpleDateFormat("EEEE, MMMM d ")
    // The time texts are made by the model with this formatter and read back with it.
    private val timeFormatter = DateTimeFormat.shortTime()
    /**
     * Holds a value given before the grid is laid out until its first layout.
     */
    private var pendingValue: String? = null

    init {
        loadCalendar(activityBase)
        findViewById<TDCalendarPicker>(R.id.calendar_view)!!.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateUnselected(date: Date) {}

            override fun onDateSelected(date: Date) {
                dateSelected(date)
            }
        })
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.setMargins(10, 10)
        // A one-shot listener: it removes itself first, so later layouts never reset the picked
        // day.
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                findViewById<SelectionGrid>(R.id.time_slot_grid)!!.removeOnLayoutChangeListener(this)
                val value = pendingValue
                if (value != null) {
                    // setValue picks the day, refills the grid and then selects the time, because
                    // select needs the grid's cells.
                    setValue(value)
                    pendingValue = null
                } else {
                    // With no stored value the start date is picked, so the grid opens on that
                    // day's times.
                    findViewById<TDCalendarPicker>(R.id.calendar_view)!!.selectDate(calendarDataModel.startDate.time)
                    dateSelected(calendarDataModel.startDate.time)
                }
            }
        })
    }

    private fun dateSelected(date: Date) {
        val title = calendarDataModel.timePickerTitle
        // A non-empty model title replaces the date heading.
        findViewById<TextView>(R.id.day_title)!!.text = title.ifEmpty { dayFormat.format(date) }
        // The day is read in the target time zone before the model lists its times.
        val day = Calendar.getInstance(targetTimeZone).apply { time = date }
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.setSelections(calendarDataModel.getTimeList(day).toList())
    }

    override fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone) =
            DatePickerCalendarModel(fieldDataJ, timeZone)

    override fun isValid(): Boolean {
        // Valid only when both a day and a time cell are chosen.
        return getFieldValue() != null
    }

    override fun getLayout(): Int {
        return R.layout.gardafen_calendar_picker_slots
    }

    override fun getFieldValue(): Any? {
        val option = findViewById<SelectionGrid>(R.id.time_slot_grid)!!.selectedOption()
        val selectedDate = findViewById<TDCalendarPicker>(R.id.calendar_view)!!.selectedDate
        // "null" is the text selectedOption returns when no cell is chosen.
        if (selectedDate == null || option == "null") {
            return null
        }
        // The cell text is parsed with the same formatter the model made it with.
        val time = LocalTime.parse(option, timeFormatter)
        val calendar = CalendarUtils.getCleanCalendar(targetTimeZone)
        val day = Calendar.getInstance(targetTimeZone).apply { this.time = selectedDate }
        // The date comes from the picked day and the hour and minute from the cell, e.g. a cell
        // parsed to 14:30 sets hour 14 and minute 30. The rest comes from the clean calendar.
        calendar[Calendar.YEAR] = day[Calendar.YEAR]
        calendar[Calendar.MONTH] = day[Calendar.MONTH]
        calendar[Calendar.DAY_OF_MONTH] = day[Calendar.DAY_OF_MONTH]
        calendar[Calendar.HOUR_OF_DAY] = time.hourOfDay
        calendar[Calendar.MINUTE] = time.minuteOfHour
        return calendarDataModel.iso8601Format.format(calendar.time)
    }

    private fun setValue(value: String) {
        // A null parse result leaves the picker as it is.
        val date = calendarDataModel.iso8601Format.parse(CalendarUtils.removeTimezoneColon(value)) ?: return
        val local = Calendar.getInstance(targetTimeZone).apply { time = date }
        // The time is turned back into cell text with the same formatter, so select can match a
        // grid cell.
        val time = LocalTime(local[Calendar.HOUR_OF_DAY], local[Calendar.MINUTE]).toString(timeFormatter)
        findViewById<TDCalendarPicker>(R.id.calendar_view)!!.selectDate(date)
        dateSelected(date)
        findViewById<SelectionGrid>(R.id.time_slot_grid)!!.select(time)
    }

    override fun setFieldValue(value: Any?) {
        // Applied after the grid's first layout, when its cells can be selected.
        if (value is String && value.isNotEmpty()) {
            pendingValue = value
        }
    }

    override fun getErrorMessageCode(): String = "calendar_error_select_option"

    companion object {
        var TYPE = "formCalendarPicker"

        fun create(context: ActivityBase, root: ViewGroup,
                   field: Field, position: Int,
                   controllerActions: IFieldControllerActions): Boolean {
            val picker = FormCalendarPicker(context, field, controllerActions)
            // Reports success once the picker has been added.
            UIFactory.Helpers.addToRootView(picker, root, position)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
