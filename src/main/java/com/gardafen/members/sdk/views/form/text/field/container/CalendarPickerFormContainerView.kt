/*
 * Implements a date or time picker field on top of the shared text-field container: an edit text,
 * a left icon and a status container holding the calendar icon, the locked icon and the validation
 * icons. Focus and touch events set the field status, and the status callbacks update the host's
 * title colour, hide errors and show the calendar icon. The chosen date lives in selectedDate and
 * is turned into display text only in basicFieldValue; setText changes only the shown text and
 * informs the item-changed listener. Locked fields get no listeners, so their status never changes
 * from user input.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.screenName
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers

import java.util.Date

import org.joda.time.format.DateTimeFormat

class CalendarPickerFormContainerView(mainAct: ActivityBase,
                                      private val host: FormTextFieldContainer,
                                      controller: BaseViewController?,
                                      tdField: Field) :
    BaseTextFormFieldFormContainer(tdField, mainAct, controller), CalendarPickerFormContainer {

    /**
     * No close button exists here, so every close-button visibility change in the base class has
     * no effect.
     */
    override val closeButton: View? = null
    override val statusContainer: ViewGroup = FormContainerViewsFactory
        .createStatusContainer(mainAct, resources)
    /**
     * The factory method returns a FormTextFieldContainerEditText, and this assignment relies on that
     * type being a FormTextFieldEditText.
     */
    override val textInputView : FormTextFieldEditText =
        createEditTextView()
    private val calenderIcon : ImageView = createCalendarView()
    override val leftIcon: ImageView =
        FormContainerViewsFactory.createLeftIcon(context)
    override var selectedDate: Date? = null
    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener? = null

    /**
     * Child views are added in order: edit text, left icon, then the status container with its
     * icons already inside.
     */
    init {
        addView(textInputView)
        addView(leftIcon)
        statusContainer.apply {
            addView(calenderIcon)
            addView(lockedIcon)
            addValidationIconsToContainer(this)
        }
        addView(statusContainer)
        // The view-only check and the first async validation run only after all children exist.
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        if(ApiInstance.isAutomatedTesting){
            setUpAutomationHelpers(tdField)
            // The description joins a fixed prefix, the field title, a bar and the screen name; a
            // title of "Start" gives "_CalendarInput_Start|" followed by the screen name.
            textInputView.contentDescription = "_CalendarInput_" +
                    tdField.title + "|" +
                    tdField.screenName()
        }
    }

    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            textInputView.setText(value)
            // Every text update notifies the item-changed listener, including updates made by
            // formatting in the base class's watcher.
            itemChangedListener?.onItemChanged()
        }

    override fun applyFieldValue(value: String?) {
        // A null value leaves the current text unchanged.
        value?.let {
            text = it
        }
    }

    /**
     * Returns null until a date is selected; otherwise the date's milliseconds are printed as an
     * abbreviated weekday, a space, then Joda's locale-dependent medium date.
     */
    override fun basicFieldValue(): String? =
        selectedDate?.time?.let { time ->
            val weekday = DateTimeFormat.forPattern("EEE").print(time)
            val fullDate = DateTimeFormat.mediumDate().print(time)
            "$weekday $fullDate"
        }

    override fun onFocusedState() {
        // Sets the title to an opaque grey while focused.
        host.titleView?.setTextColor(0xff565757.toInt())
        host.beginDelayedTransitionForParent()
        host.hideErrorView()
        // Calendar and time pickers show the calendar icon instead of flagging the keyboard as
        // open; the icon itself appears only for the calendar option.
        if(tdField?.params?.contains("TDFieldOptionCalendarPicker") == true ||
            tdField?.params?.contains("TDFieldOptionTimePicker") == true){
            showCalendarIcon()
            editTextActionListener?.onEditTextActivated()
            mainAct.hideError()
        } else {
            editTextActionListener?.onEditTextActivated()
            mainAct.keyboardOpen = true
            mainAct.hideError()
        }
    }

    /**
     * Dropping focus triggers the focus listener, which sets the default status again.
     */
    override fun onDefaultState() { textInputView.clearFocus() }

    override fun onDisabledState() {
        super.onDisabledState()
        // Disabled fields still show the calendar icon when the calendar option is set.
        showCalendarIcon()
    }

    override fun setContainerFocusableInTouchMode(value: Boolean) {
        textInputView.isFocusableInTouchMode = value
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    private fun showCalendarIcon() {
        if(tdField?.params?.contains("TDFieldOptionCalendarPicker") == true)
            calenderIcon.visibility = View.VISIBLE
    }

    private fun createCalendarView(): ImageView {
        return FormContainerViewsFactory.createCalendarView(context).apply {
            // Sets the status to FOCUSED on any touch and returns false so the touch still reaches
            // the icon's other handling.
            setOnTouchListener { _: View, _: MotionEvent ->
                status = FormContainer.Status.FOCUSED
                false
            }
            // Makes the container's accessibility label point to the calendar icon.
            this@CalendarPickerFormContainerView.labelFor = id
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createEditTextView() =
        FormTextFieldContainerEditText(mainAct,
            controller,
            host,
            tdField?.params?.contains("TDFieldOptionLocked") == true,
            tdField).apply {
            // The host title and this container are both kept out of the accessibility tree.
            host.titleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            this@CalendarPickerFormContainerView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // Locked fields stop here, so they never get touch, focus, deactivation or click
        // listeners.
        if(tdField?.params?.contains("TDFieldOptionLocked") == true)
            return@apply

        setUpTextInputListeners(this)
        // Deactivation mirrors losing focus: the status returns to default and async fields are
        // validated.
        setOnDeactivatedListener(object : EditableTextFormContainer.DeactivationListener {
            override fun onDeactivate() {
                status = FormContainer.Status.DEFAULT
                if(tdField?.params?.contains("TDFieldOptionAsyncValidation") == true)
                    validateFieldIfNeeded()
            }
        })
        // A click anywhere on the container sets the status to FOCUSED.
        this@CalendarPickerFormContainerView.setOnClickListener {
            status = FormContainer.Status.FOCUSED
        }
    }

}
