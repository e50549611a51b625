/*
 * The plain text input of the form builder: an edit text, a left icon and a status container
 * holding the optional clear button, the spinner, the locked icon and the validation icons. Focus
 * and touch set the field status; the status callbacks recolour the host title, hide errors and
 * show or hide the clear button. Formatting of typed text comes from the base class's watcher.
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
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * Each instance serves one Field: its params decide whether a clear button exists and whether
 * input listeners are attached, and its non-empty text becomes the first value.
 */
class TextInputFormContainerView(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller), TextInputFormContainer {

    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener? = null

    override val statusContainer: ViewGroup =
        FormContainerViewsFactory.createStatusContainer(mainAct, resources)
    /**
     * The button exists only when the params name one of the three options; otherwise it stays
     * null, and every later use reaches it through a null-safe call, so nothing is added to the
     * status container for it.
     */
    override val closeButton: ImageView? =
        if (tdField.params?.contains("TDFieldOptionIconClearInput") == true ||
            tdField.params?.contains("TDFieldOptionShowHidePassword") == true ||
            tdField.params?.contains("TDFieldOptionShowPasswordButton") == true)
            createCloseButton()
        else
            null
    override val textInputView: FormTextFieldContainerEditText = createEditText()
    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(context)
    override val spinner: ProgressSpinner = FormContainerViewsFactory.createSpinner(context)

    /**
     * No separate flag is kept: the value is read from the spinner's visibility, and false uses
     * GONE, so the hidden spinner takes no room in the status container.
     */
    override var isLoading: Boolean
        get() = spinner.visibility == View.VISIBLE
        set(value) {
            spinner.visibility = if (value) View.VISIBLE else View.GONE
            spinner.handleAnimation(value)
        }

    /**
     * Reads return the edit text's current text. Each write also calls the item-changed listener
     * if one is set, including writes made by applyFieldValue.
     */
    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            textInputView.setText(value)
            itemChangedListener?.onItemChanged()
        }

    /**
     * The status container is filled in order: clear button, spinner, locked icon, then the
     * validation icons. It is added to the view last.
     */
    init {
        addView(textInputView)
        addView(leftIcon)
        closeButton?.let { statusContainer.addView(it) }
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)
        // An empty stored text is skipped, so the setter and its listener call do not run for it.
        if (tdField.text.isNotEmpty()) {
            text = tdField.text
        }
    }

    /**
     * A null value leaves the current text as it is; any other value, the empty string included,
     * replaces it through the text setter.
     */
    override fun applyFieldValue(value: String?) {
        value?.let { text = it }
    }

    override fun onFocusedState() {
        // The title gets a fixed colour; the alpha byte of the literal is ff, so the colour is
        // fully opaque.
        host.titleView?.setTextColor(0xff565757.toInt())
        host.beginDelayedTransitionForParent()
        host.hideErrorView()
        // The clear button is shown on focus only when the field already holds text.
        if (text.isNotEmpty()) {
            setCloseButtonVisible()
        }
        editTextActionListener?.onEditTextActivated()
        mainAct.keyboardOpen = true
        mainAct.hideError()
    }

    /**
     * Leaving focus only hides the clear button; the edit text keeps its focus, unlike in the time
     * picker.
     */
    override fun onDefaultState() {
        closeButton?.visibility = View.GONE
    }

    /**
     * Focus and enabled state are passed to the inner edit text, because that is the view that
     * takes input.
     */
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

    private fun createEditText() = FormTextFieldContainerEditText(
        mainAct,
        controller,
        host,
        tdField.params?.contains("TDFieldOptionLocked") == true,
        tdField
    ).apply {
        // The host title is reported as not important for accessibility, so accessibility services
        // skip it.
        host.titleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Locked and view-only fields get no listeners, so user input never changes their status.
        if (tdField.params?.contains("TDFieldOptionLocked") != true &&
            tdField.params?.contains("TDFieldOptionViewOnly") != true) {
            setUpTextInputListeners(this)
            // On deactivation the status returns to DEFAULT. Async validation runs only when its
            // option is set, and the owner's deactivation listener is called last.
            setOnDeactivatedListener {
                status = FormContainer.Status.DEFAULT
                if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    validateFieldIfNeeded()
                }
                onDeactivatedListener?.onDeactivate()
            }
        }
        // The formatting watcher is attached to every field, including locked and view-only ones.
        addTextChangedListener(textWatcher)
    }
}
