/*
 * A time field of the form builder: a read-only edit text with a clock icon in the status
 * container. Focus and touch set the field status; on focus the host title is recoloured, errors
 * are hidden and the edit-text listener is told, so the owner can show its time choice. The text
 * shown is the value.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers

/**
 * Unlike the plain text input, this field has no spinner and no clear button. It never takes its
 * first value from the Field's text, so a value arrives only through applyFieldValue or the text
 * setter.
 */
class TimePickerFormContainerView(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller) {

    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener? = null

    override val closeButton: View? = null
    override val statusContainer: ViewGroup =
        FormContainerViewsFactory.createStatusContainer(mainAct, resources)
    override val textInputView: FormTextFieldContainerEditText = createEditText()
    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(context)
    /**
     * The touch listener returns false, so the touch is not consumed: it sets the FOCUSED status
     * and the icon's own touch handling still runs.
     */
    private val timePickerIcon: ImageView = FormContainerViewsFactory.createTimePickerIcon(context).apply {
        setOnTouchListener { _, _ ->
            status = FormContainer.Status.FOCUSED
            false
        }
    }

    /**
     * Every write also calls the item-changed listener, if one is set, after the edit text shows
     * the new value.
     */
    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            textInputView.setText(value)
            itemChangedListener?.onItemChanged()
        }

    /**
     * No text is set here, so the edit text starts with whatever it was created with.
     */
    init {
        addView(textInputView)
        addView(leftIcon)
        statusContainer.addView(timePickerIcon)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)
    }

    /**
     * A null value is ignored, and anything else goes through the text setter.
     */
    override fun applyFieldValue(value: String?) {
        value?.let { text = it }
    }

    /**
     * The keyboard flag is not set and no clear button is shown, unlike in the plain text input.
     */
    override fun onFocusedState() {
        host.titleView?.setTextColor(0xff565757.toInt())
        host.beginDelayedTransitionForParent()
        host.hideErrorView()
        editTextActionListener?.onEditTextActivated()
        mainAct.hideError()
    }

    /**
     * Focus is taken from the edit text when the status returns to default, so the field no longer
     * holds it.
     */
    override fun onDefaultState() {
        textInputView.clearFocus()
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    /**
     * The locked flag is read from the params both for the edit text's constructor and for the
     * early return below.
     */
    private fun createEditText() = FormTextFieldContainerEditText(
        mainAct,
        controller,
        host,
        tdField.params?.contains("TDFieldOptionLocked") == true,
        tdField
    ).apply {
        host.titleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Only the locked option stops the setup here, so view-only fields still get the input and
        // deactivation listeners and the container click.
        if (tdField.params?.contains("TDFieldOptionLocked") == true) {
            return@apply
        }
        setUpTextInputListeners(this)
        setOnDeactivatedListener {
            // On deactivation the status returns to DEFAULT. Async validation runs only when its
            // option is set, and the owner's deactivation listener is called last.
            status = FormContainer.Status.DEFAULT
            if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                validateFieldIfNeeded()
            }
            onDeactivatedListener?.onDeactivate()
        }
        // The label is needed because inside apply, this is the edit text. A click anywhere on the
        // container therefore sets FOCUSED, not just a click on the edit text.
        this@TimePickerFormContainerView.setOnClickListener {
            status = FormContainer.Status.FOCUSED
        }
    }
}
