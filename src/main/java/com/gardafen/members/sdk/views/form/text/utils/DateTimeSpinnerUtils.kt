/*
 * Configures the number pickers for day, hour, minute and AM/PM in one shared way. Each picker
 * shows one entry per choice at indices from zero, does not wrap, cannot be typed into, and
 * reports every pick through the given callback. Every function returns the configured picker,
 * since apply yields its receiver.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.widget.NumberPicker
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.ObservableNumberPicker

/**
 * Date spinner related utils class.
 */
object DateTimeSpinnerUtils {

    /**
     * Sets up day spinner.
     */
    @JvmStatic
    fun setUpDaySpinner(
        spinner: ObservableNumberPicker,
        dayChoices: Array<String>,
        dayChoicesLabels: Array<String>,
        daySpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ) = spinner.apply {
        Misc.setNumberPickerDividerColor(this, divColor)
        minValue = 0
        // Labels are indexed over the same 0 to dayChoices.size - 1 range, so dayChoicesLabels
        // needs at least as many entries as dayChoices.
        displayedValues = dayChoicesLabels
        // An empty choices array would make this -1, which NumberPicker rejects, so callers must
        // pass at least one choice.
        maxValue = dayChoices.size - 1
        wrapSelectorWheel = false
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change only by scrolling.
        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        setOnNumberPickerActionListener {
            dateWasSelected.invoke()
        }

        // An index of -1 means no preselection and leaves the picker at its current position.
        if (daySpinnerSelectedIndex != -1) {
            setPosition(daySpinnerSelectedIndex)
        }
    }

    /**
     * Sets up hour spinner.
     */
    @JvmStatic
    fun setUpHourSpinner(
        spinner: ObservableNumberPicker,
        hourChoices: Array<String>,
        hourSpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ) = spinner.apply {
        Misc.setNumberPickerDividerColor(this, divColor)
        minValue = 0
        maxValue = hourChoices.size - 1
        // Here the choices also serve as the labels, so the range and the labels always match.
        displayedValues = hourChoices
        wrapSelectorWheel = false
        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        setOnNumberPickerActionListener {
            dateWasSelected.invoke()
        }

        if (hourSpinnerSelectedIndex != -1) {
            setPosition(hourSpinnerSelectedIndex)
        }
    }

    /**
     * Sets up minute spinner.
     */
    @JvmStatic
    fun setUpMinuteSpinner(
        spinner: ObservableNumberPicker,
        minuteChoices: Array<String>,
        minuteSpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ) = spinner.apply {
        Misc.setNumberPickerDividerColor(this, divColor)
        minValue = 0
        maxValue = minuteChoices.size - 1
        displayedValues = minuteChoices
        wrapSelectorWheel = false
        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        setOnNumberPickerActionListener {
            dateWasSelected.invoke()
        }

        if (minuteSpinnerSelectedIndex != -1) {
            setPosition(minuteSpinnerSelectedIndex)
        }
    }

    /**
     * Sets up AM/PM spinner.
     */
    @JvmStatic
    fun setUpAmPmSpinner(
        spinner: ObservableNumberPicker,
        amPmChoices: Array<String>,
        amPmChoicesLabels: Array<String>,
        amPmSpinnerSelectedIndex: Int,
        @ColorInt divColor: Int,
        dateWasSelected: () -> Unit
    ) = spinner.apply {
        Misc.setNumberPickerDividerColor(this, divColor)
        minValue = 0
        maxValue = amPmChoices.size - 1
        // As with days, amPmChoicesLabels must cover every index of amPmChoices.
        displayedValues = amPmChoicesLabels
        wrapSelectorWheel = false
        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        setOnNumberPickerActionListener {
            dateWasSelected.invoke()
        }

        if (amPmSpinnerSelectedIndex != -1) {
            setPosition(amPmSpinnerSelectedIndex)
        }
    }
}
