/*
 * Shows a form field's options in a full-width spinner. The row holds a left icon, the spinner,
 * and a status area with a progress spinner, down arrow, lock and validation icons. dropDownItems
 * keeps the option labels in the same order as tdField.options, so a spinner position is also the
 * option index stored in selectedOption, which basicFieldValue uses to report an option's value
 * instead of its label. A selection arrives in one of three ways: from the user through
 * onItemSelected, from applyFieldValue matching a value or label, or from updateDropDown replacing
 * the whole list. Property initializers run first; init then fills the list, picks the starting
 * option, wires listeners and adds the children at fixed positions.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.accessibility.DropDownFieldAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.SpinnerValueProvider
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.screenName
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

class DropDownFormContainerView(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field,
    componentStyle: PulseComponentStyle,
    selectedValueProvider: SpinnerValueProvider
) : BaseFormFieldContainerView(tdField, mainAct, controller, componentStyle), DropDownFormContainer {
    override var dropDownSelectedListener: DropDownSelectedListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    override var spinnerEventListener: PulseFullWidthSpinner.OnSpinnerEventsListener? = null
    /**
     * Sends taps on the host row or the status area to the spinner, so the whole row opens the
     * list.
     */
    private val fieldClicker: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            Logger.TDLogD(this, "Field clicked " + tdField.name)
            dropDown.performClick()
        }
    }
    /**
     * Index into tdField.options of the chosen option; -1 means none has been chosen yet.
     */
    var selectedOption = -1
    /**
     * Labels in the same order as tdField.options, so a spinner position maps straight to an
     * option index.
     */
    var dropDownItems: ArrayList<String> = ArrayList()

    // region UI Items
    override val statusContainer: ViewGroup =
        FormContainerViewsFactory.createStatusContainer(
            mainAct, 
            resources)
    override val leftIcon: ImageView =
        FormContainerViewsFactory.createLeftIcon(context)
    override val spinner: ProgressSpinner =
        FormContainerViewsFactory.createSpinner(context)
    /**
     * createDownArrow reads statusContainer and fieldClicker, so both must be declared above this
     * line.
     */
    override val downArrow: ImageView = createDownArrow()
    /**
     * Declared after dropDownItems because Kotlin runs property initializers in order; the spinner
     * is handed that list object, which setDropdownSelector fills later.
     */
    override val dropDown: PulseFullWidthSpinner = PulseFullWidthSpinner(
        mainAct, tdField, dropDownItems,
        selectedValueProvider
    )
    // endregion

    private val shouldReturnDropDownFieldValue: Boolean
        get() {
            // True only when a chosen option has a non-empty value. With options ("", "Pick") and
            // ("NY", "New York"), selectedOption 1 makes it true and basicFieldValue returns "NY";
            // selectedOption 0 makes it false and the label is returned instead.
            if (selectedOption != -1 && tdField.options.size > 0) {
                if (tdField.options.size >= selectedOption) {
                    val value = tdField.options[selectedOption].value
                    if (value.length > 0) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * Reads the label at the spinner's current position, not at selectedOption.
     */
    override var text: String
        get() = dropDownItems.getOrNull(dropDown.selectedItemPosition) ?: ""
        set(value) {
            // The setter notifies itemChangedListener before looking the label up, so an unknown
            // label such as "" fires the listener but leaves the spinner where it was.
            if (itemChangedListener != null) {
                itemChangedListener!!.onItemChanged()
            }

            // Update selected option
            val index = dropDownItems.indexOf(value)
            if (index != -1) {
                dropDown.setSelection(index)
            }
        }

    /**
     * Reported from the progress spinner's visibility; the setter shows or hides it and passes the
     * flag to handleAnimation.
     */
    override var isLoading: Boolean = false
        get() = spinner.visibility == View.VISIBLE
        set(value) {
            field = value
            spinner.visibility = if (value) View.VISIBLE else View.GONE
            spinner.handleAnimation(value)
        }

    override fun basicFieldValue(): String? {
        return if (shouldReturnDropDownFieldValue) {
            tdField.options[selectedOption].value
        } else {
            text
        }
    }

    /**
     * Every option is checked against both its value and its label. The loop does not stop early,
     * so the last match wins. With no match, selectedOption keeps its earlier value, and if that
     * is not -1, that option is applied again.
     */
    override fun applyFieldValue(value: String?) {
        for (i in tdField.options.indices) {
            val option = tdField.options[i]
            val optionValue = option.value
            val optionText = option.text
            if (
                optionValue != null &&
                optionValue.isNotEmpty() &&
                optionValue == value
            ) {
                selectedOption = i
            } else if (
                    optionText != null &&
                    optionText.isNotEmpty() &&
                    optionText == value
            ) {
                selectedOption = i
            }
        }
        if (selectedOption != -1) {
            setDropdownSelection(selectedOption)
        }
    }

    override fun onFocusedState() {
        dropDown.requestFocus()
    }

    override fun onDefaultState() {
        // Only a dropdown that has been opened is unfocused and closed, so a field never opened is
        // left untouched.
        if (dropDown.hasBeenOpened()) {
            dropDown.clearFocus()
            dropDown.forceCloseDropdown()
        }
    }

    override fun onDisabledState() {
        super.onDisabledState()
        downArrow.visibility = View.GONE
    }

    /**
     * Both focus setters act on the spinner alone, not on the row.
     */
    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        dropDown.isFocusableInTouchMode = focusable
    }

    override fun setContainerFocusable(focusable: Boolean) {
        dropDown.isFocusable = focusable
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        dropDown.isEnabled = enabled
    }

    /**
     * Sends the closed event only when the list has been opened.
     */
    override fun closeDropDown() {
        if (dropDown.hasBeenOpened()) {
            dropDown.performClosedEvent()
        }
    }

    override fun setDropdownSelection(selection: Int) {
        // An index at or past the end of the options is ignored.
        if (selection < tdField.options.size) {
            val option = tdField.options[selection]
            if (option != null) {
                // Flags only the chosen option as selected and clears the rest, keeping the option
                // flags in step with selectedOption.
                for (i in tdField.options.indices) {
                    val optionField = tdField.options[i]
                    if (i == selection) {
                        optionField.selected = true
                        selectedOption = selection
                        // Goes through the text setter, so itemChangedListener is notified and the
                        // spinner is moved by label before the direct setSelection below.
                        text = option.text
                    } else {
                        optionField.selected = false
                    }
                }
                dropDown.setSelection(selection)
            }
        }
    }

    override fun updateDropDown(property: FieldProperty) {
        val data = property.data
        // Null data leaves the current options in place; otherwise they are rebuilt from the
        // "options" array.
        if (data != null) {
            tdField.options.clear()
            ScreenParser.parseOptions(
                tdField,
                data.optJSONArray(OPTIONS_KEY)
            )
            val options = tdField.options.map { it.text }
            dropDown.updateOptions(options)
            // dropDownItems must be refreshed before the selection below, because the text setter
            // finds the position by looking the label up in this list.
            dropDownItems.clear()
            dropDownItems.addAll(options)
            // An empty label matches nothing, so this only notifies itemChangedListener.
            // setDropdownSelection then picks the first option, or does nothing if the new list is
            // empty.
            text = ""
            setDropdownSelection(0)
        }
    }

    /**
     * Moves the spinner by label without notifying itemChangedListener, unlike the text setter; an
     * unknown label is ignored.
     */
    fun setTextValue(selection: String) {
        if (dropDownItems.contains(selection)) {
            dropDown.setSelection(dropDownItems.indexOf(selection))
        }
    }

    private fun createDownArrow(): ImageView {
        val downArrowView = FormContainerViewsFactory.createDownArrow(context)
        // Locked and view-only fields hide the arrow and leave the status area unclickable, so
        // tapping it cannot open the list.
        if (tdField?.params?.contains("TDFieldOptionLocked") == true) {
            downArrowView.visibility = View.GONE
        } else if (tdField?.params?.contains("TDFieldOptionViewOnly") == true) {
            downArrowView.visibility = View.GONE
        } else {
            statusContainer.setOnClickListener(fieldClicker)
        }
        // Declares this row as the label for the arrow view's id.
        labelFor = downArrowView.id
        return downArrowView
    }

    private fun setDropdownSelector(listener: PulseFullWidthSpinner.OnSpinnerEventsListener) {
        // Builds the label list and chooses the starting option; the last option flagged selected
        // wins.
        var hasSelectedItem = false
        for (i in tdField.options.indices) {
            val option = tdField.options[i]
            dropDownItems.add(option.text)
            if (option.selected) {
                selectedOption = i
                text = option.text
                hasSelectedItem = true
            }
        }

        // A single option is chosen automatically when its label is not empty. With several
        // options and none flagged, the first is chosen, so options "A" and "B" give
        // selectedOption 0 and text "A".
        if (tdField.options.size == 1) {
            val option = tdField.options[0]
            if (option.text.isNotEmpty()) {
                selectedOption = 0
                text = option.text
            }
        } else if (tdField.options.size > 1 && !hasSelectedItem) {
            selectedOption = 0
            text = tdField.options[0].text
        }

        dropDown.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO)
        dropDown.defaultFocusHighlightEnabled = false
        // Taps anywhere on the host row open the list through fieldClicker.
        host.setOnClickListener(fieldClicker)
        dropDown.setBackgroundColor(Color.TRANSPARENT)

        dropDown.setSpinnerEventsListener(listener)
        // Gaining focus in touch mode does not highlight the row, because opening the list does
        // that in onSpinnerOpened. Keyboard or directional focus highlights it directly, and
        // losing focus always clears it.
        dropDown.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                Misc.hideSoftKeyboard(mainAct, false)
                if (!hasFocus) {
                    setHighlighted(false)
                } else {
                    if (!v!!.isInTouchMode) {
                        setHighlighted(true)
                    }
                }
            }

        // Zero width with weight 1 gives the spinner the space left after the other children, at
        // the standard field height.
        val layoutParams = LinearLayout.LayoutParams(
            0,
            mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_new_text_field_height)
        )
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.weight = 1f
        dropDown.layoutParams = layoutParams

        // Attached even when the field starts without options, so options added later by
        // updateDropDown can be picked.
        dropDown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?, selectedItemView: View,
                    position: Int, id: Long
                ) {
                    // Stores the picked position, then notifies itemChangedListener,
                    // dropDownSelectedListener and the controller in that order, and finally sets
                    // the status to DEFAULT, replacing any ERROR or FOCUSED status.
                    selectedOption = position
                    val selection = dropDownItems[position]
                    dropDown.setSelection(position)
                    // An empty label gets a spoken description so screen readers do not read a
                    // blank item.
                    if (TextUtils.isEmpty(selection)) {
                        selectedItemView.contentDescription = "No option selected".localizedOrEmpty()
                    }
                    itemChangedListener?.onItemChanged()
                    dropDownSelectedListener?.onItemSelected(position)
                    controller?.dropDownItemSelected(host, selection, position)
                    status = FormContainer.Status.DEFAULT
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }

        // Enabled only when neither the locked nor the view-only option is in the field params.
        dropDown.isEnabled =
            (!(tdField?.params?.contains("TDFieldOptionLocked") == true) && !(tdField?.params?.contains("TDFieldOptionViewOnly") == true))
        dropDown.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun setHighlighted(highlight: Boolean) {
        status =
            if (highlight) FormContainer.Status.FOCUSED else FormContainer.Status.DEFAULT
    }

    private fun setDropDownAccessibility() {
        // The delegate receives a lambda rather than a string, so it reads the current label each
        // time it needs one.
        val ad =
            DropDownFieldAccessibilityDelegate(
                dropDown,
                tdField
            ) { text }
        ViewCompat.setAccessibilityDelegate(dropDown, ad)
    }

    private fun createSpinnerListener(): PulseFullWidthSpinner.OnSpinnerEventsListener {
        return object : PulseFullWidthSpinner.OnSpinnerEventsListener {
            /**
             * Resets the title color, highlights the row, hides the error view, shows the arrow
             * and hides the keyboard, all before the popup is shown and announced.
             */
            override fun onSpinnerOpened() {
                // Clear host error for any dropdown type of field
                host.titleView?.setTextColor(
                    0xff565757.toInt()
                )
                setHighlighted(true)
                host.hideErrorView()
                downArrow.visibility = View.VISIBLE
                Misc.hideSoftKeyboard(mainAct, false)

                dropDown.showPopupWindow()
                dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                dropDown.announceForAccessibility("Dropdown Open".localizedOrEmpty())
                spinnerEventListener?.onSpinnerOpened()
            }

            override fun onSpinnerClosed() {
                // In touch mode the highlight ends with the popup; outside touch mode the spinner
                // keeps focus, so the highlight stays.
                if (dropDown.isInTouchMode) {
                    setHighlighted(false)
                }

                // The announcement runs 100 ms later and reads text at that moment, saying whether
                // an option or nothing is selected.
                mainAct.handler.postDelayed(
                    {
                        if (text.isNotEmpty()) {
                            dropDown.announceForAccessibility(
                                "Option selected.".localizedOrEmpty() + " " +
                                        "Dropdown Closed.".localizedOrEmpty()
                            )
                        } else {
                            dropDown.announceForAccessibility(
                                "Nothing selected.".localizedOrEmpty() + " " +
                                        "Dropdown Closed.".localizedOrEmpty()
                            )
                        }
                    }, 100L
                )

                // Outside listeners hear of the close at once, before the delayed announcement.
                spinnerEventListener?.onSpinnerClosed()
            }
        }
    }

    companion object {
        const val OPTIONS_KEY = "options"
    }

    /**
     * Runs after all property initializers, so dropDown, downArrow and the status views already
     * exist.
     */
    init {
        setDropdownSelector(createSpinnerListener())
        setDropDownAccessibility()

        host.titleView?.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // Keep focus on the cell instead of the input inside it
        host.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Status children go in the order progress spinner, arrow, lock, then validation icons.
        statusContainer.addView(spinner)
        statusContainer.addView(downArrow)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        // Fixed indices keep the row order: left icon, spinner, status area.
        addView(leftIcon, 0)
        addView(dropDown, 1)
        addView(statusContainer, 2)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()

        // Automation builds tag the field and give the spinner a marker of its field name and
        // screen name joined by "|".
        if (ApiInstance.isAutomatedTesting) {
            setUpAutomationHelpers(tdField)
            dropDown.accessibilityMarker = tdField.name + "|" + tdField.screenName()
        }
    }
}
