/*
 * Base for field views that show a calendar limited by a data model. A subclass supplies the
 * layout and builds the model from the field's JSON. Its setup then calls loadCalendar, which
 * inflates that layout into this frame and builds calendarDataModel. It also configures the picker
 * with the model's date range, its selectable-day rule and the target time zone. Subclasses and
 * the picker's filter both read the model, so nothing may read it before loadCalendar runs.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.CalendarDataModel
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.TDCalendarPicker
import java.util.TimeZone
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * A base class for calendar pickers backed by a [CalendarDataModel].
 *
 */
abstract class CalendarPickerBase<T: CalendarDataModel>(activityBase: ActivityBase,
                                                        private val field: Field, baseViewController: IFieldControllerActions) : FrameLayout(activityBase), FieldValueHandler {
    /**
     * Set only by loadCalendar; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var calendarDataModel: T
    protected val targetTimeZone: TimeZone = CalendarUtils.getTimeZone(baseViewController)

    fun loadCalendar(activityBase: ActivityBase) {
        field.view = this
        LayoutInflater.from(activityBase).inflate(getLayout(), this)
        val picker = findViewById<TDCalendarPicker>(R.id.calendar_view)!!
        val o = field.data.get("field_data") as JSONObject
        // The model is built before the filter and init below, since both of them read
        // calendarDataModel.
        calendarDataModel = initDataModel(o, targetTimeZone)
        // The filter reads the model each time the picker asks whether a date may be chosen.
        findViewById<TDCalendarPicker>(R.id.calendar_view)!!.setDateSelectableFilter(CalendarPickerView.DateSelectableFilter { date -> calendarDataModel.isDateSelectable(date) })
        picker.init(activityBase, field, calendarDataModel.startDate.time, calendarDataModel.endDate.time, targetTimeZone)
        picker.setupButtons(findViewById<ImageView>(R.id.calendar_previous_button), findViewById<ImageView>(R.id.calendar_next_button))
        val density = resources.displayMetrics.density
        picker.dividerHeight = (1.25f * 100 * density).roundToInt()
        picker.setSelection(0)
    }

    override fun onConfigurationChanged() {
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Only when the bounds really change does the picker resize to its tallest child.
        if (changed) {
            findViewById<TDCalendarPicker>(R.id.calendar_view)!!.setDatePickerHeightToLargestPossibleChild()
        }
    }

    override fun getField(): Field {
        return field
    }

    override fun conditionalFieldAction() {

    }

    abstract fun isValid(): Boolean

    abstract fun getErrorMessageCode(): String

    protected abstract fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): T

    protected abstract fun getLayout(): Int
}
