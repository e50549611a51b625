/*
 * Shows a three-wheel time picker (hours, minutes, AM/PM) as a form field and keeps the selection
 * within optional minimum and maximum times read from the field's data. Construction reads the
 * bounds once, sets up the wheels, narrows the hour window for each half of the day, and then
 * places the wheels on the initial value. Later wheel changes come back through onValueChange: a
 * new AM/PM value swaps the hour window, and a new hour narrows or widens the minutes window. The
 * shared state is the per-half hour windows and the min and max indexes kept inside each wheel.
 * getFieldValue snapshots the wheels into currentSelectedTime and returns its UTC string.
 */
package com.gardafen.members.sdk.views.timepicker

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.timepicker.TimePickerData
import com.gardafen.members.sdk.data.timepicker.TimePickerFormat
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.timepicker.adapters.DayTimeAdapter
import com.gardafen.members.sdk.views.timepicker.adapters.HoursAdapter
import com.gardafen.members.sdk.views.timepicker.adapters.MinutesAdapter
import com.gardafen.members.sdk.views.timepicker.base.BaseWheel
import com.gardafen.members.sdk.views.timepicker.base.OnValueChangeListener
import com.gardafen.ui.NumberUtils

import org.json.JSONObject

public class TimePickerWheel (context: Context, private val field: Field) : LinearLayout(context), OnValueChangeListener, FieldValueHandler {

    /**
     * Used both as the number of rows each wheel shows and, halved, to find the middle row for the
     * divider lines in onDraw.
     */
    private val visibleItemsCount = 9
    private val dividerPaint = Paint(Color.BLACK)

    private val hoursAdapter = HoursAdapter()
    private val minutesAdapter = MinutesAdapter()
    private val amPmAdapter = DayTimeAdapter()

    /**
     * Hour windows are 0-based indexes into the 12-hour list, so hour value "7" is index 6. Each
     * half of the day has its own pair, and the defaults 0..11 allow every hour.
     */
    private var hourMinIndexAM = 0
    private var hourMaxIndexAM = 11

    private var hourMinIndexPM = 0
    private var hourMaxIndexPM = 11

    private val textSize = 20

    /**
     * Null when the field has no JSONObject under TIME_PICKER_DATA. If no deserializer is
     * registered for JSONObject, or it has the wrong type, the failure is logged and the raw JSON
     * goes to TimePickerData.fromJson.
     */
    private val timePickerData = (Misc.fieldDataObject(field, TIME_PICKER_DATA) as? JSONObject)?.let { json ->
        // Use a registered JSONObject deserializer if there is one, otherwise the raw object
        val deserializable = runCatching {
            val registered = JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                ?: error("No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap")
            @Suppress("UNCHECKED_CAST")
            val typed = registered as? JsonDeserializable<JSONObject>
            typed ?: error("Deserializable [${registered::class}] can not be cast to [${JSONObject::class}]")
        }.onFailure {
            Logger.TDLogE(JsonDeserializableContainer, it.message)
        }.getOrNull()
        TimePickerData.fromJson(deserializable?.fromJsonOrNull(json) ?: json)
    }
    /**
     * These are read once at construction, so later changes to the field data do not move the
     * bounds.
     */
    private val maxTime = timePickerData?.maxTime
    private val minTime = timePickerData?.minTime
    private val initialValue = timePickerData?.initialValue
    /**
     * Holds the last snapshot of the wheels. saveCurrentTime overwrites it, and getFieldValue
     * always refreshes it before formatting.
     */
    private val currentSelectedTime = TimePickerFormat.defaultValue.copy()

    private val isThereMinTime = timePickerData?.isThereMinTime ?: false
    private val isThereMaxTime = timePickerData?.isThereMaxTime ?: false
    private val isSameDayTime = timePickerData?.isSameDayTime ?: false

    /**
     * The wheels are created lazily, on first access in initializePickers during init. Each takes
     * this view as its value listener.
     */
    private val hoursPicker by lazy {
        BaseWheel(context, hoursAdapter)
    }
    private val minutesPicker by lazy {
        BaseWheel(context, minutesAdapter)
    }
    private val dayTimePicker by lazy {
        BaseWheel(context, amPmAdapter)
    }

    init {
        field.view = this
        gravity = Gravity.CENTER
        // Must run before findHourAndDayTimeIndexes, because setupPicker resets every wheel's
        // range, and that reset would undo the AM/PM narrowing made there.
        initializePickers()
        findHourAndDayTimeIndexes()

        /**
         * 1. set to initial value if exists
         * 2. if not, set to minTime, if exists
         * 3. finally set to the default value
         */
        setPickersToInitialValue(initialValue)
        adjustPickersByDayTime()

        // A ViewGroup skips onDraw by default, and without this call the divider lines would never
        // be drawn.
        setWillNotDraw(false)
    }

    private fun initializePickers() {
        // Measured from the system display metrics rather than from this view's context, so each
        // wheel is one third of the full screen height.
        val layoutHeightPx = (Resources.getSystem().displayMetrics.heightPixels / 3)
        val wheelParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutHeightPx)
        wheelParams.marginEnd = NumberUtils.dpToPx(25F).toInt()
        setupPicker(hoursPicker, wheelParams, visibleItemsCount, 0, 11, textSize, true)
        setupPicker(minutesPicker, wheelParams, visibleItemsCount, 0, 59, textSize, true)
        setupPicker(dayTimePicker, wheelParams, visibleItemsCount, 0, 1, textSize, false)
    }

    /**
     * Fills the AM and PM hour windows from the bounds and, when only one half of the day is
     * allowed, limits the AM/PM wheel to index 0 (AM) or index 1 (PM). Only the pickers' ranges
     * change here; the values are set afterwards.
     */
    private fun findHourAndDayTimeIndexes() {
        if (isThereMinTime && isThereMaxTime) {
            if (isSameDayTime) {
                // With both bounds in the same half, e.g. 9 AM to 11 AM, the AM window becomes
                // index 8..10 and the AM/PM wheel is capped at AM.
                when (minTime!!.dayTime) {
                    TimePickerFormat.DayTime.AM -> {
                        hourMinIndexAM = minTime!!.getHourIndex()
                        hourMaxIndexAM = maxTime!!.getHourIndex()
                        dayTimePicker.setMaxIndex(0)
                    }
                    TimePickerFormat.DayTime.PM -> {
                        hourMinIndexPM = minTime!!.getHourIndex()
                        hourMaxIndexPM = maxTime!!.getHourIndex()
                        dayTimePicker.setMinIndex(1)
                    }
                    else -> {}
                }
            } else {
                // When the bounds fall in different halves, the half holding minTime runs from its
                // index up to the fixed upper index set here. The other half runs from -1 up to
                // maxTime's index.
                if (minTime!!.dayTime == TimePickerFormat.DayTime.AM) {
                    hourMinIndexAM = minTime!!.getHourIndex()
                    hourMaxIndexAM = 10
                    hourMinIndexPM = -1
                    hourMaxIndexPM = maxTime!!.getHourIndex()
                } else {
                    hourMinIndexPM = minTime!!.getHourIndex()
                    hourMaxIndexPM = 10
                    hourMinIndexAM = -1
                    hourMaxIndexAM = maxTime!!.getHourIndex()
                }
            }
        } else if (isThereMaxTime) {
            when (maxTime!!.dayTime) {
                TimePickerFormat.DayTime.AM -> {
                    hourMinIndexAM = 0
                    hourMaxIndexAM = maxTime!!.getHourIndex()
                    dayTimePicker.setMaxIndex(0)
                }
                TimePickerFormat.DayTime.PM -> {
                    hourMinIndexPM = 0
                    hourMaxIndexPM = maxTime!!.getHourIndex()
                    dayTimePicker.setMinIndex(1)
                }
                else -> {}
            }
        } else {
            // When minTime is null this when matches nothing, so the default 0..11 windows stay
            // and the AM/PM wheel keeps its full range.
            when (minTime?.dayTime) {
                TimePickerFormat.DayTime.AM -> {
                    hourMinIndexAM = minTime!!.getHourIndex()
                    hourMaxIndexAM = 10
                    dayTimePicker.setMinIndex(0)
                }
                TimePickerFormat.DayTime.PM -> {
                    hourMinIndexPM = minTime!!.getHourIndex()
                    hourMaxIndexPM = 10
                    dayTimePicker.setMinIndex(1)
                }
                else -> {}
            }
        }
    }

    /**
     * Swaps in the hour window of the newly chosen half, then rechecks wrapping, realigns the hour
     * and refreshes the minutes bounds for that hour.
     */
    private fun onDayTimeValueChange(selectedValue: String) {
        saveCurrentTime()
        if (selectedValue == "AM") {
            setHoursIndexes(hourMinIndexAM, hourMaxIndexAM)
        } else if (selectedValue == "PM") {
            setHoursIndexes(hourMinIndexPM, hourMaxIndexPM)
        }

        wrapSelectorWheel(hoursPicker)
        setPickerToCurrentTime()
        adjustBetweenMinMaxByHour(hoursPicker.getCurrentValue())
    }

    /**
     * Wrapping is turned off once a wheel spans three steps or fewer (e.g. min 8, max 10 gives 2),
     * and it is turned back on for wider spans. The wrap flag is only changed when it differs from
     * the wanted state.
     */
    private fun wrapSelectorWheel(picker: BaseWheel) {
        if (picker.getMaxIndex() - picker.getMinIndex() <= 3) {
            if (picker.isSelectorWheelWrapped()) picker.setWrapSelectorWheel(false)
        } else {
            if (!picker.isSelectorWheelWrapped()) picker.setWrapSelectorWheel(true)
        }
    }

    private fun saveCurrentTime() {
        // The wheel values are passed as their display strings, exactly as the wheels report them.
        currentSelectedTime.setCurrentTimeValues(hoursPicker.getCurrentValue(), minutesPicker.getCurrentValue(), dayTimePicker.getCurrentValue())
    }

    private fun setPickerToCurrentTime() {
        // The hour is only repositioned here when the hour window is narrow; wider windows keep
        // the wheel's current position.
        if (hoursPicker.getMaxIndex() - hoursPicker.getMinIndex() <= 3) {
            if (currentSelectedTime.getHourIndex() in 9..11) {
                hoursPicker.setValue((currentSelectedTime.getHourIndex() - 2).toString())
            } else {
                hoursPicker.setValue(currentSelectedTime.hours)
            }
        }

        // Reset the full minutes range unless the hour sits at its minimum index
        if (hoursPicker.getCurrentValue().toInt() - 1 != hoursPicker.getMinIndex())
            setMinutesIndexes(0,59)
    }

    /**
     * Runs once at the end of init. After the hour window for the selected half is applied and the
     * adapter refreshed, the initial value is placed again, because setHoursIndexes may have left
     * the hour unset. Then the minutes are clamped for that hour.
     */
    private fun adjustPickersByDayTime() {
        val dayTime = dayTimePicker.getCurrentValue()
        if (dayTime == "AM") {
            setHoursIndexes(hourMinIndexAM, hourMaxIndexAM)
        } else if (dayTime == "PM") {
            setHoursIndexes(hourMinIndexPM, hourMaxIndexPM)
        }
        wrapSelectorWheel(hoursPicker)
        hoursPicker.notifyAdapterDataChanged()
        setPickersToInitialValue(initialValue)
        adjustMinutesPicker()
    }

    /**
     * Draws two full-width lines around the middle row. With 9 visible rows the middle index is 4,
     * so for an item height of 50 the lines are drawn at y=195 and y=250.
     */
    override fun onDraw(canvas: Canvas) {
        dividerPaint.strokeWidth = 1F //TODO Check how to set it in px instead of Float
        val topDividerPosition = (visibleItemsCount / 2)
        canvas?.drawLine(0F, (hoursPicker.getItemHeight() * topDividerPosition - 5).toFloat(), this.width.toFloat(), (hoursPicker.getItemHeight() * topDividerPosition - 5).toFloat(), dividerPaint)
        canvas?.drawLine(0F, (hoursPicker.getItemHeight() * (topDividerPosition + 1)).toFloat(), this.width.toFloat(), (hoursPicker.getItemHeight() * (topDividerPosition + 1)).toFloat(), dividerPaint)
    }

    /**
     * Sets the wheels by their text values. If the hour text equals minTime's hour, the minutes
     * start at minTime's minute. This check ignores the AM/PM value.
     */
    private fun setPickersToSelectedValue(time: TimePickerFormat) {
        hoursPicker.setValue(time.hours)
        minutesPicker.setValue(time.minutes)
        dayTimePicker.setValue(time.dayTime.name)

        if (hoursPicker.getCurrentValue() == minTime?.hours)
            setMinutesIndexes(minTime!!.minutes.toInt(),59)
    }

    /**
     * A change on the minutes wheel needs no follow-up, because no other wheel depends on the
     * minute.
     */
    override fun onValueChange(picker: BaseWheel, oldVal: String, newVal: String) {
        when (picker) {
            hoursPicker -> {
                adjustBetweenMinMaxByHour(newVal)
            }
            minutesPicker -> {

            }
            dayTimePicker -> {
                onDayTimeValueChange(newVal)
            }
        }
    }

    /**
     * With minTime 9:30 AM, AM selected and hour "9", the minutes become 30..59; any other AM hour
     * resets them to 0..59. The maxTime block then trims the top for its own hour.
     * adjustMinutesPicker makes a final pass that recomputes the range from the wheels' current
     * hour and AM/PM value.
     */
    private fun adjustBetweenMinMaxByHour(selectedHourValue: String){
        minTime?.let {
            if (dayTimePicker.getCurrentValue() == it.dayTime.name) {
                if (selectedHourValue.toInt() == it.hours.toInt() && minutesPicker.getMinIndex() != it.minutes.toInt()) {
                    setMinutesIndexes(it.minutes.toInt(), 59)
                } else {
                    setMinutesIndexes(0, 59)
                }
            }
        }

        maxTime?.let {
            if (dayTimePicker.getCurrentValue() == it.dayTime.name) {
                if (selectedHourValue.toInt() == it.hours.toInt() && minutesPicker.getMaxIndex() != it.minutes.toInt()) {
                    setMinutesIndexes(0, it.minutes.toInt())
                } else if (selectedHourValue != minTime?.hours) setMinutesIndexes(0, 59)
            }
        }
        adjustMinutesPicker()
    }

    /**
     * The wheel's value is 1-based while the window is 0-based, hence the minus one. A value
     * outside the new window is not set again after the refresh, so the wheel falls back to its
     * own position in the new range.
     */
    private fun setHoursIndexes(minIndex: Int, maxIndex: Int) {
        hoursPicker.setMinIndex(minIndex)
        hoursPicker.setMaxIndex(maxIndex)
        val hourValue = hoursPicker.getCurrentValue().toInt() - 1
        val valueToSet = if (hourValue in minIndex..maxIndex) {
            hoursPicker.getCurrentValue()
        } else {
            null
        }
        hoursPicker.notifyAdapterDataChanged()
        valueToSet?.let { hoursPicker.setValue(it) }
    }

    /**
     * Like setHoursIndexes, but wrapping is rechecked before the refresh because a clamped minutes
     * range can drop to three steps or fewer.
     */
    private fun setMinutesIndexes(minIndex: Int, maxIndex: Int) {
        minutesPicker.setMinIndex(minIndex)
        minutesPicker.setMaxIndex(maxIndex)
        val minuteValue = minutesPicker.getCurrentValue().toInt()
        val valueToSet = if (minuteValue in minIndex..maxIndex) {
            minutesPicker.getCurrentValue()
        } else {
            null
        }
        wrapSelectorWheel(minutesPicker)
        minutesPicker.notifyAdapterDataChanged()
        valueToSet?.let { minutesPicker.setValue(it) }
    }

    /**
     * Checks in this order: a minTime hour-and-half match raises the minute floor, a maxTime match
     * lowers the ceiling, and otherwise any narrowed range is reopened to 0..59. On reopening, the
     * chosen minute is selected again so it is not lost.
     */
    private fun adjustMinutesPicker() {
        val currentHour = hoursPicker.getCurrentValue()
        val currentDayTime = dayTimePicker.getCurrentValue()
        if (currentHour == minTime?.hours && currentDayTime == minTime?.dayTime?.name){
            setMinutesIndexes(minTime!!.minutes.toInt(), 59)
        } else if (currentHour == maxTime?.hours && currentDayTime == maxTime?.dayTime?.name) {
            setMinutesIndexes(0, maxTime!!.minutes.toInt())
        } else if (minutesPicker.getMinIndex() != 0 || minutesPicker.getMaxIndex() != 59) {
            val selectedMinutes = minutesPicker.getCurrentValue()
            setMinutesIndexes(0, 59)
            minutesPicker.setValue(selectedMinutes)
        }
    }

    private fun setPickersToInitialValue(initialValue: TimePickerFormat?) {
        if (initialValue != null) {
            setPickersToSelectedValue(initialValue)
        } else if (isThereMinTime) {
            setPickersToSelectedValue(minTime!!)
        } else {
            setPickersToSelectedValue(TimePickerFormat.defaultValue)
        }
    }

    /**
     * The same LayoutParams instance is passed for all three wheels. The wheels are added in call
     * order, so in this horizontal layout they appear as hours, minutes and then AM/PM from left
     * to right.
     */
    private fun setupPicker(picker: BaseWheel, layoutParam: LayoutParams, itemCount: Int, minIndex: Int, maxIndex: Int, textSize: Int, wrapPicker: Boolean) {
        picker.let {
            it.layoutParams = layoutParam
            it.setWheelItemCount(itemCount)
            it.setMinIndex(minIndex)
            it.setMaxIndex(maxIndex)
            it.setTextSize(textSize)
            it.setWrapSelectorWheel(wrapPicker)
            it.notifyAdapterDataChanged()
            it.setOnValueChangedListener(this)
            addView(it)
        }
    }

    /**
     * Reads the wheels at call time, so the returned value always matches what is on screen.
     */
    override fun getFieldValue(): String? {
        saveCurrentTime()
        return currentSelectedTime.getUTCFormat()
    }

    override fun setFieldValue(value: Any?) {
        //no additional setup need here
    }

    override fun conditionalFieldAction() {
        // no requirement yet
    }

    override fun getField(): Field = field

    override fun getBottomMargin(): Int = 0

    override fun onConfigurationChanged() {
        // no requirement yet
    }

    public companion object {
        /**
         * Key under which Misc.fieldDataObject looks up the bounds and initial value for this
         * field.
         */
        public const val TIME_PICKER_DATA: String = "time_picker"
        public const val TYPE: String = "timePicker"

        /**
         * The constructor already links the field to this view through field.view. Field layout
         * params are applied only when the root is a ConstraintLayout. The returned value is
         * whatever addFieldWithParams reports.
         */
        public fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int): Boolean {
            val picker = TimePickerWheel(context, field)
            val added = UIFactory.Helpers.addFieldWithParams(context, root, position, picker, field)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return added
        }
    }
}
