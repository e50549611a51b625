/*
 * Builds a vertical, fixed-height, multi-line text field for a Field, with an edit text on top and
 * a bottom status row that holds an optional character counter, the locked icon and the validation
 * icons. The init block sets up the layout, reads the length limits from the field, builds the
 * edit text and then the counter from those limits, adds the views, and only then applies the
 * field's preset text. Writing text through the property updates the edit text and the counter,
 * and notifies itemChangedListener. Typing updates the counter through a text watcher but does not
 * notify. Focus, deactivation and touch handling are wired only when the field params lack the
 * locked option.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.maxLength
import com.gardafen.members.sdk.utils.minLength
import com.gardafen.members.sdk.views.CharacterCounter
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.ui.NumberUtils

/**
 * Implementation of Text Area form field container view.
 * Treated as plain text inside.
 */
@SuppressLint("ViewConstructor")
class TextAreaFormContainerView(
    mainAct: ActivityBase,
    controller: BaseViewController?,
    tdField: Field,
    private val host: FormTextFieldContainer,
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller), TextAreaFormContainer {

    companion object {
        /**
         * Used for both the container height and the edit text height, so the edit text fills the
         * container's fixed height.
         */
        val DEFAULT_HEIGHT = NumberUtils.dpToPx(100)
        /**
         * Used for the status row margins and also for the edit text's start, end and top margins.
         */
        val DEFAULT_STATUS_CONTAINER_MARGIN = NumberUtils.dpToPx(8)
    }

    /**
     * In this class it is called only from the text setter, so applyFieldValue and the initial
     * field text trigger it but keystrokes do not.
     */
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    override val leftIcon: View? = null
    override val closeButton: View? = null
    override val statusContainer: ViewGroup
    /**
     * Null unless the field params contain the show-character-counter option, and every use goes
     * through a safe call.
     */
    private val characterCounter: CharacterCounter?
    override val minLen: Int?
    override val maxLen: Int?
    override val textInputView: FormTextFieldContainerEditText
    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null

    /**
     * Delegates to the edit text, so assigning here replaces the deactivation listener that
     * createEditText installs for unlocked fields.
     */
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }
    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            textInputView.setText(value)
            updateCharacterCount()
            // Runs after the counter update, so a listener that reads state sees the new count.
            itemChangedListener?.onItemChanged()
        }

    /**
     * Order matters here: minLen and maxLen must be set before createEditText and
     * createCharacterCounter receive them, and statusContainer must exist before children are
     * added to it.
     */
    init {
        updateContainerLayout()
        updateLockedIconLayout()
        statusContainer = createStatusContainer()
        minLen = tdField.minLength
        maxLen = tdField.maxLength
        textInputView = createEditText(minLen, maxLen)

        // For example, params without the counter option leave this null, which makes
        // updateCharacterCount a no-op.
        characterCounter =
            if (tdField.params?.contains("TDFieldOptionShowCharacterCounter") == true)
                createCharacterCounter(minLen, maxLen)
            else
                null

        addView(textInputView)
        // Children are added left to right in this order: counter, locked icon, then validation
        // icons.
        characterCounter?.also { statusContainer.addView(it) }
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)

        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)

        // Null or blank text such as "  " is skipped, so nothing is notified at construction. Text
        // such as "abc" goes through the setter, which sets the counter to 3 and notifies the
        // listener.
        tdField.text?.also {
            if (it.isNotBlank()) {
                text = it
            }
        }
    }

    override fun onDisabledState() {
        super.onDisabledState()
        // Forces the counter visible after the base class has handled the disabled state.
        characterCounter?.visibility = View.VISIBLE
    }

    override fun applyFieldValue(value: String?) {
        // Null leaves the current text unchanged, while an empty string clears it through the
        // setter.
        if (value == null) return

        text = value
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        // Focus settings go to the edit text, not to this container.
        textInputView.isFocusableInTouchMode = focusable
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerEnabled(isEnabled: Boolean) {
        // The base class runs first, then the edit text is enabled or disabled to match.
        super.setContainerEnabled(isEnabled)
        textInputView.isEnabled = isEnabled
    }

    private fun createCharacterCounter(minLength: Int?, maxLength: Int?): CharacterCounter {
        val characterCounter = CharacterCounter(mainAct, minLength, maxLength)
        characterCounter.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // The counter spans the full row width and uses a fixed gray text color.
        characterCounter.setTextColor(0xFF565757.toInt())
        return characterCounter
    }

    private fun createStatusContainer(): ViewGroup {
        val statusContainer = FormContainerViewsFactory.createStatusContainer(mainAct, resources)
        //default gravity right
        val statusContainerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            // Anchors the status row to the bottom end of the container, with equal margins on the
            // bottom and both sides.
            bottomMargin = DEFAULT_STATUS_CONTAINER_MARGIN
            rightMargin = DEFAULT_STATUS_CONTAINER_MARGIN
            leftMargin = DEFAULT_STATUS_CONTAINER_MARGIN
        }
        statusContainer.layoutParams = statusContainerParams
        return statusContainer
    }

    private fun updateLockedIconLayout() {
        // Makes the locked icon as tall as the status row.
        lockedIcon.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
    }

    private fun updateContainerLayout() {
        orientation = VERTICAL
        // Changes the layoutParams that are already set in place, so they must be non-null when
        // init runs. Reassigning them applies the new height.
        with(layoutParams) {
            height = DEFAULT_HEIGHT
            layoutParams = this
        }
    }

    private fun updateCharacterCount() {
        // The count is the current character length of the text.
        characterCounter?.updateCount(text.length)
    }

    private fun createEditText(
        minLength: Int?,
        maxLength: Int?
    ): FormTextFieldContainerEditText {
        // A locked field skips all of the focus, deactivation and touch wiring below, but it still
        // gets the length filter and the counter watcher.
        val isLocked = tdField?.params?.contains("TDFieldOptionLocked") ?: false

        // create text view
        val textInput = FormTextFieldContainerEditText(
            mainAct,
            controller,
            this.host,
            isLocked,
            tdField
        )

        // Casts the edit text's existing layout params, then reassigns them so the width, height
        // and margins take effect.
        with(textInput.layoutParams as ViewGroup.MarginLayoutParams) {
            width = LayoutParams.MATCH_PARENT
            height = DEFAULT_HEIGHT
            marginStart = DEFAULT_STATUS_CONTAINER_MARGIN
            marginEnd = DEFAULT_STATUS_CONTAINER_MARGIN
            topMargin = DEFAULT_STATUS_CONTAINER_MARGIN
            textInput.layoutParams = this
        }

        host.titleView?.also { it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        // Hides both the host title and this container from accessibility services.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // Shows four lines, and longer text scrolls inside the field using the inset scrollbar set
        // below.
        textInput.maxLines = 4
        textInput.setLines(4)
        textInput.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        textInput.gravity = Gravity.START or Gravity.TOP
        textInput.isCursorVisible = true

        // scroll
        textInput.overScrollMode = OVER_SCROLL_ALWAYS
        textInput.scrollBarStyle = SCROLLBARS_INSIDE_INSET
        textInput.isScrollbarFadingEnabled = true
        textInput.isVerticalScrollBarEnabled = true

        //filters
        maxLength?.also { maxLen -> textInput.filters = arrayOf(InputFilter.LengthFilter(maxLen)) }

        if (tdField?.params?.contains("TDFieldOptionLocked") != true) {
            //add and remove focused status
            setUpTextInputListeners(textInput)

            // When focus leaves, the status returns to DEFAULT, and fields with the
            // async-validation option are validated at that point.
            textInput.onDeactivatedListener = object : EditableTextFormContainer.DeactivationListener {
                override fun onDeactivate() {
                    status = FormContainer.Status.DEFAULT
                    if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                        validateFieldIfNeeded()
                    }
                }
            }

            // while focused, keep touch events inside the text area so it can scroll
            textInput.setOnTouchListener { view, event ->

                if (tdField?.params?.contains("TDFieldOptionLocked") == true) return@setOnTouchListener false
                // View-only fields return false right away and get the default touch handling.
                if (tdField?.params?.contains("TDFieldOptionViewOnly") == true) return@setOnTouchListener false

                // This handling runs only while the edit text has focus. An ACTION_UP marks the
                // status FOCUSED when the container also has focus. The parent is then asked not
                // to intercept, so a scrolling parent does not take the drag.
                if (textInput.hasFocus()) {
                    if (event.action == MotionEvent.ACTION_UP && hasFocus()) {
                        status = FormContainer.Status.FOCUSED
                    }
                    view?.parent?.requestDisallowInterceptTouchEvent(true)
                    when (event.action and MotionEvent.ACTION_MASK) {
                        // A scroll action lets the parent intercept again and consumes the event.
                        // Every other action returns false, so the edit text still handles cursor
                        // placement and selection.
                        MotionEvent.ACTION_SCROLL -> {
                            view?.parent?.requestDisallowInterceptTouchEvent(false)
                            return@setOnTouchListener true
                        }
                    }
                }
                false
            }
        }
        // Added for locked and unlocked fields alike, so any text change refreshes the counter.
        textInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateCharacterCount()
            }
        })
        return textInput
    }
}
