/*
 * Shows a chosen day and time as a tappable label and, when the field allows it, opens a dialog
 * with day, hour, minute and AM/PM number pickers. The field's params and action data set the hour
 * bounds, the delay from now, 24-hour mode and an optional leading ASAP day. From these it builds
 * the choice arrays and a TimeSlotHelper. Selected indices are kept in fields so the label can be
 * built before any dialog exists. Once the spinners exist, their values take over. Every spinner
 * change runs dateWasSelected, which snaps the selection to the closest slot the helper allows and
 * then rebuilds the label text.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.timeslot.Day
import com.gardafen.members.sdk.utils.timeslot.Time
import com.gardafen.members.sdk.utils.timeslot.TimeConverter
import com.gardafen.members.sdk.utils.timeslot.TimeSlot
import com.gardafen.members.sdk.utils.timeslot.TimeSlotHelper
import com.gardafen.members.sdk.utils.timeslot.TimeSuffix
import com.gardafen.members.sdk.utils.timeslot.with
import com.gardafen.members.sdk.views.ObservableNumberPicker
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.members.sdk.views.form.text.utils.DateTimeSpinnerUtils
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.screenName
import com.gardafen.ui.NumberUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import kotlin.math.ceil

/**
 * A form field container for a scheduled visit time. The label is added as the first child, then
 * the left icon, then the status container.
 */
class DatePickerFormContainerView(tdField: Field, mainAct: ActivityBase, controller: BaseViewController?) :
    BaseFormFieldContainerView(tdField, mainAct, controller), DatePickerFormContainer {

    override val statusContainer: ViewGroup
    override val leftIcon: ImageView
    /**
     * Set from the "TDFieldOptionNextAvailable" param. When true, dayChoices starts with an extra
     * "ASAP" entry, which shifts every day index by one.
     */
    private var hasNextAvailable: Boolean = false
    /**
     * Returns null when there is no controller or its time zone is blank.
     */
    fun getTimeZone(): String? = this.controller?.timeZone?.ifBlank { null }

    /**
     * True when the field has at least one option.
     */
    fun isPicker(): Boolean = tdField.options.size > 0

    var has24HoursFormat: Boolean = false
        private set
    /**
     * Set to 24 or 12 by setTimePickerOptions. setInitialValue compares hours against it:
     * hourFormat means noon in 12-hour mode, and hourFormat - 1 means the last hour before the
     * half-day or day wraps.
     */
    private var hourFormat: Int = 0 // hour range for 24H format or 12H format

    private var datePickerTextView: FormTextLabelTextView? = null
    fun getDatePickerTextView(): FormTextLabelTextView? = this.datePickerTextView

    /**
     * Opens the dialog only when params contain the date picker option and do not contain
     * view-only. When params is null, the second check is false, so nothing opens.
     */
    private val fieldClicker = object : View.OnClickListener {
        override fun onClick(v: View) {
            Logger.TDLogD(this, "Field clicked " + tdField.name)
            if (tdField?.params?.contains("TDFieldOptionDatePicker") == true) {
                if (tdField?.params?.contains("TDFieldOptionViewOnly") == false) {
                    showDatePicker()
                }
            }
        }
    }

    private var daySpinner: ObservableNumberPicker? = null
    private var hourSpinner: ObservableNumberPicker? = null
    private var minuteSpinner: ObservableNumberPicker? = null
    private var amPmSpinner: ObservableNumberPicker? = null
    private var datePickerOkButton: TextView? = null
    private var datePickerTitle: TextView? = null

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    /**
     * The getter reads whatever the label currently shows. The setter writes the label and then
     * notifies itemChangedListener.
     */
    override var text: String
        get() = datePickerTextView?.text?.toString() ?: ""
        set(value) {
            datePickerTextView?.text = value
            itemChangedListener?.onItemChanged()
        }

    /**
     * A value of -1 means nothing is chosen yet. refreshDateDisplayText then falls back to the
     * first entry of the matching choice array.
     */
    private var daySpinnerSelectedIndex: Int = -1
    private var hourSpinnerSelectedIndex: Int = -1
    private var minuteSpinnerSelectedIndex: Int = -1
    private var amPmSpinnerSelectedIndex: Int = -1

    /**
     * For hour, minute and AM/PM, index 0 holds a blank " " placeholder, so real values start at
     * index 1.
     */
    private var dayChoices: Array<String> = arrayOf()
    private var hourChoices: Array<String> = arrayOf()
    private var minuteChoices: Array<String> = arrayOf()
    private var amPmChoices: Array<String> = arrayOf()

    private var dayChoicesLabels: Array<String> = arrayOf()
    private var amPmChoicesLabels: Array<String> = arrayOf()

    private var initialValue: String? = null
    /**
     * Delay in seconds between now and the earliest allowed slot. The same value is given to
     * timeSlotHelper.
     */
    private var timeInterval: Float = 0.toFloat()
    private var minHour: Int = 0
    private var maxHour: Int = 0
    private var maxMinutes: Int = 0
    private var timeSlotHelper: TimeSlotHelper? = null
    private var instructionString: String? = null

    /**
     * setDatePicker must run first: it builds the choice arrays and the label that the later calls
     * and the testing markers use.
     */
    init {

        statusContainer = FormContainerViewsFactory.createStatusContainer(context, resources)
        leftIcon = FormContainerViewsFactory.createLeftIcon(context)

        setDatePicker()
        addView(leftIcon)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()

        makeInitialAsyncValidation()

        // Under automated testing, gives the label and each spinner a marker built from the field
        // title and screen name.
        if (ApiInstance.isAutomatedTesting) {
            datePickerTextView?.contentDescription = "Date_" + tdField.title + "|" + tdField.screenName()
            daySpinner?.setAccessibilityMarker("Day_" + tdField.title + "|" + tdField.screenName())
            hourSpinner?.setAccessibilityMarker("Hour_" + tdField.title + "|" + tdField.screenName())
            minuteSpinner?.setAccessibilityMarker("Minute_" + tdField.title + "|" + tdField.screenName())
            amPmSpinner?.setAccessibilityMarker("AmPm_" + tdField.title + "|" + tdField.screenName())
        }
    }

    // offset of the day choices caused by the leading "ASAP" entry
    private fun getNextAvailableIndex() = if (hasNextAvailable) 1 else 0

    /**
     * Stores the new value and recomputes the selected indices and the label text from it.
     */
    override fun applyFieldValue(value: String?) {
        initialValue = value
        setInitialValue()
    }

    /**
     * Turns the label text, such as "<day>, 3:15 PM", back into the raw format using the
     * controller's time zone and the 24-hour flag.
     */
    override fun basicFieldValue(): String = Misc.rawFormatFromReadableFormat(text, controller!!.timeZone, has24HoursFormat)
    override fun setTextSize() {
        datePickerOkButton?.let { TDFont.setFont(it, TDFonts.mediumFont()) }
        datePickerTitle?.let { TDFont.setFont(it, TDFonts.lightFont()) }
        daySpinner?.onConfigurationChanged()
        hourSpinner?.onConfigurationChanged()
        minuteSpinner?.onConfigurationChanged()
        amPmSpinner?.onConfigurationChanged()
    }

    override fun setContainerFocusableInTouchMode(value: Boolean) {
        datePickerTextView?.setFocusableInTouchMode(value)
    }

    override fun setContainerEnabled(value: Boolean) {
        super.setContainerEnabled(value)
        datePickerTextView?.isEnabled = value
    }

    override fun setContainerFocusable(value: Boolean) {
        datePickerTextView?.isFocusable = value
    }

    /**
     * Picks the starting indices in one of three ways: parse a given value, keep ASAP as the
     * default, or compute the earliest allowed time from now.
     */
    override fun setInitialValue() {
        if (!initialValue.isNullOrBlank()) {
            // "As soon as possible" is not parsed. The label is rebuilt from the current indices,
            // which point at the ASAP entry when it exists.
            if (initialValue != "As soon as possible") {
                try {
                    val time = Misc.dateFromRawFormat(initialValue)
                    val timeZone: String = controller!!.timeZone
                    // An unknown zone ID makes forID throw, so the device default zone is used
                    // instead.
                    val zone: DateTimeZone = try {
                        DateTimeZone.forID(timeZone)
                    } catch (e: Exception) {
                        DateTimeZone.getDefault()
                    }
                    val zonedTime = time.withZone(zone)
                    val now = DateTime(System.currentTimeMillis(), zone)
                    // The day index is the number of calendar days between now and the value,
                    // plus the ASAP offset. For example, a value for tomorrow with ASAP enabled
                    // gives 1 + 1 = 2.
                    val dayIndex = Days.daysBetween(now.toLocalDate(), zonedTime.toLocalDate()).days + getNextAvailableIndex()
                    val zeroMinuteIndex = indexOf(minuteChoices, "00")
                    // Minute 0 is looked up as the "00" entry. Other minutes are matched
                    // numerically, and a minute that is not in the list gives -1, which later
                    // falls back to the placeholder.
                    val minuteIndex = if (zonedTime.minuteOfHour != 0) indexOf(minuteChoices, zonedTime.minuteOfHour) else zeroMinuteIndex
                    val hour24 = zonedTime.hourOfDay
                    val amPm = getAMPMString(hour24)
                    // The hour is matched in the active format. For example, 15 becomes 3 in
                    // 12-hour mode, which is index 3.
                    val hourIndex = indexOf(hourChoices, toActiveHourFormat(hour24))
                    val amPmIndex = indexOf(amPmChoices, amPm)
                    daySpinnerSelectedIndex = dayIndex
                    hourSpinnerSelectedIndex = hourIndex
                    minuteSpinnerSelectedIndex = minuteIndex
                    amPmSpinnerSelectedIndex = amPmIndex
                } catch (e: Exception) {
                    // keep the previous selection when the value can't be parsed
                }
            }
            refreshDateDisplayText()
        } else if (hasNextAvailable) {
            refreshDateDisplayText()
        } else {
            // With no value and no ASAP, this starts from now plus timeInterval, and getTime
            // raises anything before minHour up to minHour:00.
            val allowedDateTime = getAllowedDateTime(DateTime(System.currentTimeMillis()))
            val time = getTime(allowedDateTime.hourOfDay, allowedDateTime.minuteOfHour)
            var minuteIndex = indexOfZeroMinutes()
            val hour24 = time[0]
            var minutes = time[1]
            val amPm = getAMPMString(hour24)
            val hour = toActiveHourFormat(hour24)
            var hourIndex = indexOf(hourChoices, hour)
            // Because index 0 is the placeholder, this rounds up to the next step and adds 1. In
            // 12-hour mode, minute 0 maps to index 1 ("00"), 1–15 to index 2 ("15"), and so on.
            var roundedMinuteIndex = ceil(minutes / (if (has24HoursFormat) 20.0f else 15.0f)).toInt() + 1
            // AM gives 1 and PM gives 2 in 12-hour mode. 24-hour mode always gives 0.
            var amPmIndex = getAMPMindex(amPm)
            val maxAmPm = getAMPMString(maxHour)
            val maxHourFormatted = toActiveHourFormat(maxHour)
            // The position of maxHour in hourChoices, used to tell when the time is past the last
            // hour of the day.
            val maxHourIndex = indexOf(hourChoices, maxHourFormatted)

            // past the last hour of today: move to the first hour of tomorrow
            if (getAMPMindex(maxAmPm) == amPmIndex && hour != hourFormat &&
                (hourIndex == maxHourIndex && minutes != 0 || maxHourIndex < hourIndex)) {
                val minAmPm = getAMPMString(minHour)
                val minHourFormatted = toActiveHourFormat(minHour)
                daySpinnerSelectedIndex = indexOf(dayChoices, "Tomorrow")
                hourIndex = indexOf(hourChoices, minHourFormatted)
                amPmIndex = getAMPMindex(minAmPm)
                // minutes becomes the index of "00", which is 1. That keeps it below maxMinutes,
                // so the else branch below sets minuteIndex to the "00" index assigned just after.
                minutes = indexOfZeroMinutes()
                roundedMinuteIndex = indexOfZeroMinutes()
            }

            // At 45 or later (40 in 24-hour mode), the minute index stays at "00" and the hour
            // advances. Past the last entry, the hour wraps to "1".
            if (minutes >= maxMinutes) {
                hourIndex++
                if (hourIndex == hourChoices.size) {
                    hourIndex = indexOf(hourChoices, 1)
                }
                // When the hour before advancing was hourFormat - 1 (11, or 23 in 24-hour mode),
                // an AM time switches to PM. Otherwise the selection moves to Tomorrow with AM
                // (the blank entry in 24-hour mode).
                if (hour == hourFormat - 1) {
                    if (amPm == "AM") {
                        amPmIndex = getAMPMindex("PM")
                    } else {
                        daySpinnerSelectedIndex = indexOf(dayChoices, "Tomorrow")
                        amPmIndex = getAMPMindex("AM")
                    }
                }
            } else {
                minuteIndex = roundedMinuteIndex
            }

            hourSpinnerSelectedIndex = hourIndex
            minuteSpinnerSelectedIndex = minuteIndex
            amPmSpinnerSelectedIndex = amPmIndex
            refreshDateDisplayText()
        }
    }

    /**
     * Updates the helper as well, so slot snapping uses the same delay as the starting time.
     */
    override fun setTimeInterval(interval: Float) {
        timeInterval = interval
        timeSlotHelper?.delayFromNowInSec = interval
    }

    /**
     * Without action data, the defaults are 7 to 21 with a one-hour delay and built-in instruction
     * text. Otherwise minHour, maxHour, schedule_delay and instruction_text are read from the
     * action data.
     */
    private fun setDatePicker() {

        if (tdField?.params?.contains("TDFieldOptionNextAvailable") == true) {
            hasNextAvailable = true
        }

        if (tdField?.params?.contains("TDFieldOption24HoursFormat") == true) {
            has24HoursFormat = true
        }

        if (tdField?.action == null || tdField?.action?.data == null) {
            minHour = 7
            maxHour = 21
            timeInterval = 3600f
            instructionString = if (hasNextAvailable) "${"ASAP visits are 24/7.".localizedOrEmpty()} " else ""
            instructionString += "Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.".localizedOrEmpty()
        } else {
            minHour = tdField.action.data!!.optInt("minHour")
            maxHour = tdField.action.data!!.optInt("maxHour")
            timeInterval = tdField.action.data!!.optInt("schedule_delay").toFloat()
            instructionString = tdField.action.data!!.optString("instruction_text")
        }

        // The helper's step is 20 minutes in 24-hour mode and 15 otherwise, matching the minute
        // choices built in setTimePickerOptions.
        timeSlotHelper = TimeSlotHelper(minHour,  maxHour, controller?.timeZone, if (has24HoursFormat) 20 else 15, timeInterval)
        Logger.TDLogI(this, "FormDatePicker, minHour: " + minHour.toString() + ", maxHour: " + maxHour.toString() + ", timeInterval: " + timeInterval.toString())

        // Existing field text becomes the value that a later setInitialValue parses.
        if (tdField.text.isNotEmpty()) {
            initialValue = tdField.text
        }

        // label showing the selected date
        datePickerTextView = FormTextLabelTextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The label is disabled when the field is locked or view-only.
            isEnabled = !(tdField?.params?.contains("TDFieldOptionLocked") == true ||tdField?.params?.contains("TDFieldOptionViewOnly") == true)

            // The choice arrays must exist before refreshDateDisplayText, which falls back to
            // first() of each array.
            setDatePickerOptions()
            refreshDateDisplayText()
            setPadding(NumberUtils.dpToPx(12), 0, 0, 0)
            setOnClickListener(fieldClicker)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
        }
        addView(datePickerTextView)
        // Links this container to the label for accessibility.
        datePickerTextView?.id?.let { labelId : Int ->
            setLabelFor(labelId)
        }
    }

    /**
     * Once the dialog has been shown, spinner values replace the stored indices. Any index out of
     * range falls back to the first entry of its array.
     */
    private fun refreshDateDisplayText() {
        daySpinnerSelectedIndex = daySpinner?.value ?: daySpinnerSelectedIndex
        val daySelected = if (daySpinnerSelectedIndex in 0..dayChoices.lastIndex) dayChoices[daySpinnerSelectedIndex] else dayChoices.first()
        hourSpinnerSelectedIndex = hourSpinner?.value ?: hourSpinnerSelectedIndex
        val hourSelected = if (hourSpinnerSelectedIndex in 0..hourChoices.lastIndex) hourChoices[hourSpinnerSelectedIndex] else hourChoices.first()
        minuteSpinnerSelectedIndex = minuteSpinner?.value ?: minuteSpinnerSelectedIndex
        val minuteSelected = if (minuteSpinnerSelectedIndex in 0..minuteChoices.lastIndex) minuteChoices[minuteSpinnerSelectedIndex] else minuteChoices.first()
        amPmSpinnerSelectedIndex = amPmSpinner?.value ?: amPmSpinnerSelectedIndex
        val amPmSelected = if (amPmSpinnerSelectedIndex in 0..amPmChoices.lastIndex) amPmChoices[amPmSpinnerSelectedIndex] else amPmChoices.first()

        // Choosing the ASAP day ignores the time spinners.
        if (hasNextAvailable && daySelected == dayChoices[0]) {
            text = "As soon as possible"
            datePickerTextView?.text = "As soon as possible".localizedOrEmpty()
        } else {
            // The raw text is set first, which fires the listener. The label is then overwritten
            // with the localized form, and that form is what the text getter and basicFieldValue
            // read afterward.
            text = "$daySelected, $hourSelected:$minuteSelected $amPmSelected"
            datePickerTextView?.text = "${daySelected.localizedOrEmpty()}, $hourSelected:$minuteSelected ${amPmSelected.localizedOrEmpty()}"
        }
    }

    /**
     * Days appear in Day enum order, with "ASAP" placed first when enabled. The labels are
     * localized copies, in the same order.
     */
    private fun setDayChoices() {
        var choicesList: Array<String> = Day.values().map { stringRep -> stringRep.string }.toTypedArray()

        if(hasNextAvailable) {
            choicesList = arrayOf("ASAP") + choicesList
        }

        dayChoices = choicesList
        dayChoicesLabels = choicesList.map { it.localizedOrEmpty() }.toTypedArray()
    }

    private fun setDatePickerOptions() {
        setDayChoices()
        setTimePickerOptions()
    }

    /**
     * 24-hour mode uses 20-minute steps, with "00" last for midnight, and a single blank AM/PM
     * entry. 12-hour mode uses quarter hours.
     */
    private fun setTimePickerOptions() {
        if (has24HoursFormat) {
            hourChoices = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "00")
            minuteChoices = arrayOf(" ", "00", "20", "40")
            amPmChoices = arrayOf(" ")
            amPmChoicesLabels = arrayOf(" ")

            hourFormat = 24
            maxMinutes = 40
        } else {
            hourChoices = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")
            minuteChoices = arrayOf(" ", "00", "15", "30", "45")
            // The AM/PM choices are the blank placeholder followed by the TimeSuffix strings in
            // enum order.
            amPmChoices = arrayOf(" ") + TimeSuffix.values().map { stringRep -> stringRep.string }.toTypedArray()
            amPmChoicesLabels = amPmChoices.map { it.localizedOrEmpty() }.toTypedArray()

            hourFormat = 12
            maxMinutes = 45
        }
    }

    /**
     * 24-hour mode returns the blank entry. Otherwise hours 0–11 give "AM" and 12–23 give "PM".
     */
    private fun getAMPMString(hour24: Int): String {
        return if (has24HoursFormat) {
            return " "
        } else {
            when {
                hour24 >= 12 -> "PM"
                else -> "AM"
            }
        }
    }

    /**
     * Any value other than "AM", including null, maps to index 2.
     */
    private fun getAMPMindex(line: String?): Int {
        return if (has24HoursFormat) {
            return 0
        } else {
            when (line) {
                "AM" -> 1
                else -> 2
            }
        }
    }

    private fun toActiveHourFormat(hour: Int): Int = if (has24HoursFormat) hour else to12HourFormat(hour)
    private fun indexOfZeroMinutes(): Int = indexOf(minuteChoices, "00")

    /**
     * For example, 0 gives 12, 12 gives 12, and 13 gives 1.
     */
    private fun to12HourFormat(hour24: Int): Int {
        val hour12 = hour24 % 12
        return if (hour12 == 0) 12 else hour12
    }

    /**
     * Only the lower bound is applied here: before minHour gives minHour:00, and any later hour
     * passes through unchanged.
     */
    private fun getTime(hour24: Int, minutes: Int): IntArray {
        return if (hour24 < minHour) {
            intArrayOf(minHour, 0)
        } else intArrayOf(hour24, minutes)
    }

    /**
     * Moves the time into the controller's zone when its ID is valid, then adds timeInterval
     * seconds. For example, 14:20 with 3600 gives 15:20.
     */
    private fun getAllowedDateTime(currentDT: DateTime): DateTime {
        val tz = controller?.timeZone
        val zoneUse = if (tz == null) null else try { DateTimeZone.forID(tz) } catch (ex: Exception) { null }
        var allowedDT = currentDT
        zoneUse?.let{ allowedDT = currentDT.withZone(it) }
        allowedDT = allowedDT.plusSeconds(timeInterval.toInt())
        return allowedDT
    }

    /**
     * Builds a new dialog on each call and rebinds all four spinners to it, seeded with the stored
     * indices.
     */
    fun showDatePicker() {
        val main = Handler(Looper.getMainLooper())
        val pickerDialog = Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        pickerDialog.setContentView(R.layout.gardafen_time_picker)

        // After a 500 ms delay, focus is sent to the title for accessibility. On dismiss, the
        // controller picks the view to focus.
        pickerDialog.setOnShowListener {
            main.postDelayed({
                val title = pickerDialog.findViewById<View>(R.id.datepicker_title)!!
                title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }, 500)
        }
        pickerDialog.setOnDismissListener {
            main.postDelayed({
                this@DatePickerFormContainerView.controller!!.focusBestAccessibilityView()
            }, 500)
        }

        pickerDialog.show()

        // The OK button only dismisses the dialog. The title receives the instruction text only
        // when the OK button was found.
        datePickerOkButton = pickerDialog.findViewById<TextView?>(R.id.dialog_ok)?.apply {
            setOnClickListener {
                pickerDialog.dismiss()
            }
            datePickerTitle = pickerDialog.findViewById<TextView?>(R.id.datepicker_title)?.apply {
                text = instructionString
            }
        }

        val day : ObservableNumberPicker = pickerDialog.findViewById(R.id.datepicker_day)!!
        // Every spinner change calls dateWasSelected.
        daySpinner = DateTimeSpinnerUtils.setUpDaySpinner(day, dayChoices, dayChoicesLabels, daySpinnerSelectedIndex, SPINNER_COLOR) { dateWasSelected() }

        val hour : ObservableNumberPicker = pickerDialog.findViewById(R.id.datepicker_hour)!!
        hourSpinner = DateTimeSpinnerUtils.setUpHourSpinner(hour, hourChoices, hourSpinnerSelectedIndex, SPINNER_COLOR) { dateWasSelected() }

        val min : ObservableNumberPicker = pickerDialog.findViewById(R.id.datepicker_minute)!!
        minuteSpinner = DateTimeSpinnerUtils.setUpMinuteSpinner(min, minuteChoices, minuteSpinnerSelectedIndex, SPINNER_COLOR) { dateWasSelected() }

        val ampm : ObservableNumberPicker = pickerDialog.findViewById(R.id.datepicker_amPm)!!
        amPmSpinner = DateTimeSpinnerUtils.setUpAmPmSpinner(ampm, amPmChoices, amPmChoicesLabels, amPmSpinnerSelectedIndex, SPINNER_COLOR) { dateWasSelected() }
    }

    /**
     * Does nothing until all four spinners exist. It snaps the selection to the closest allowed
     * slot, resets every spinner to index 0 when no slot is found, and then rebuilds the label.
     */
    fun dateWasSelected() {
        val daySpinner = this.daySpinner ?: return
        val hourSpinner = this.hourSpinner ?: return
        val minuteSpinner = this.minuteSpinner ?: return
        val amPmSpinner = this.amPmSpinner ?: return

        val bestSlot: TimeSlot? = findClosesToSelectedSlot()
        val dayIndex: Int
        val minuteIndex: Int
        val hourIndex: Int
        val amPmIndex: Int
        if (bestSlot != null) {
            val (day, time) = bestSlot
            dayIndex = indexOf(dayChoices, day.string)
            minuteIndex = indexOf(minuteChoices, time.minute)
            hourIndex = indexOf(hourChoices, toActiveHourFormat(time.hour))
            amPmIndex = indexOf(amPmChoices, getAMPMString(time.hour))
        } else {
            dayIndex = 0
            amPmIndex = 0
            minuteIndex = 0
            hourIndex = 0
        }

        setValueIfNeeded(daySpinner, dayIndex)
        setValueIfNeeded(hourSpinner, hourIndex)
        setValueIfNeeded(minuteSpinner, minuteIndex)
        setValueIfNeeded(amPmSpinner, amPmIndex)

        refreshDateDisplayText()
    }

    /**
     * The hour, minute and AM/PM values are raised to at least 1, so the blank placeholder is
     * never parsed as a number. A day string that Day.fromStringOrNull doesn't map gives null.
     */
    private fun getCurrentlySelectedSlot(): TimeSlot? {
        val daySpinner = this.daySpinner ?: return null
        val hourSpinner = this.hourSpinner ?: return null
        val minuteSpinner = this.minuteSpinner ?: return null
        val amPmSpinner = this.amPmSpinner ?: return null

        val dayIndex = daySpinner.value
        val hourIndex = hourSpinner.value.coerceAtLeast(1)
        val minutesIndex = minuteSpinner.value.coerceAtLeast(1)
        val amPmIndex = amPmSpinner.value.coerceAtLeast(1)

        val day : Day = Day.fromStringOrNull(dayChoices[dayIndex]) ?: return null
        val hour : Int = hourChoices[hourIndex].toInt()
        val minutes : Int = minuteChoices[minutesIndex].toInt()

        // In 24-hour mode the AM/PM spinner is ignored. A failed 12-hour conversion gives null.
        val time : Time = if(has24HoursFormat) {
            Time(hour, minutes)
        } else {
            val amPm : TimeSuffix = TimeSuffix.fromString(amPmChoices[amPmIndex])
            TimeConverter.convert12toTime(hour, minutes, amPm) ?: return null
        }

        return day.with(time)
    }

    /**
     * Null when there is no usable selection or no helper.
     */
    private fun findClosesToSelectedSlot(): TimeSlot? {
        val selectedSlot : TimeSlot = getCurrentlySelectedSlot() ?: return null
        return timeSlotHelper?.findClosestAvailableSlot(selectedSlot)
    }

    /**
     * Writes the position only when it differs from the spinner's current value.
     */
    private fun setValueIfNeeded(picker: ObservableNumberPicker, index : Int) {
        if(picker.value != index) {
            picker.setPosition(index)
        }
    }

    /**
     * Matches entries that parse to the number, so " " never matches and "00" matches 0. Both
     * overloads return -1 when nothing matches.
     */
    private fun indexOf(choices : Array<String>, searchValue : Int) = choices.indexOfFirst { it.toIntOrNull() == searchValue }
    private fun indexOf(choices : Array<String>, searchValue : String) = choices.indexOfFirst { it == searchValue }

    companion object {
        // color passed to the picker spinners (0xFFE5E5E5)
        private const val SPINNER_COLOR = -0x1a1a1b
    }
}
