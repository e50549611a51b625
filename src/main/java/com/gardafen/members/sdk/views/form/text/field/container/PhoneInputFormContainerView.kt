/*
 * Combines a country-code drop-down and a phone-number text input into one horizontal form field
 * whose value is a JSON string. Construction wires the children in a fixed order: add both views,
 * set the drop-down's margin and width, attach the selection and spinner listeners, attach the
 * formatter to the input, then write the selected country's phone code into the input before the
 * field's own text. Choosing a new country updates the formatter and resets the input to that
 * country's code. The fieldValue getter strips that code back off to build the JSON, and the
 * setter parses the JSON to pick the country and rebuild the text. The status setter maps the
 * field's params onto both children and the host form.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.form.text.phonehelpers.CountryPhoneHelper
import com.gardafen.members.sdk.views.form.text.phonehelpers.PhoneInputFormatter
import com.gardafen.members.sdk.views.form.text.utils.screenName
import com.gardafen.ui.NumberUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone Input Form container that holds a country code [DropDownFormContainer] and a
 * [TextInputFormContainer] for the phone number digits along with some utility methods. A
 * [PhoneInputFormatter] is attached to the phone number input and kept informed of the
 * selected country.
 */
internal class PhoneInputFormContainerView(
    context: Context,
    private val tdField: Field,
    private val host: FormTextFieldContainer,
    private val phoneInputFormatter: PhoneInputFormatter,
    private val countryPhoneHelper: CountryPhoneHelper,
    private val countryCodeDropDown: DropDownFormContainer,
    private val phoneNumberTextInput: TextInputFormContainer,
) : LinearLayout(context),
    PhoneInputFormContainer {

    /**
     * JSON keys shared by generateFieldValue and parseFieldValue; changing one side breaks the
     * round trip of fieldValue.
     */
    companion object {
        private const val COUNTRY_NAME_KEY = "countryName"
        private const val COUNTRY_CODE_KEY = "countryCode"
        private const val PHONE_NUMBER_KEY = "phoneNumber"
    }

    /**
     * Index last handled by the selection listener. It starts at -1, which no real position
     * equals, so the first selection callback always counts as a change. Only the listener updates
     * it; init and applyFieldValue do not.
     */
    private var previousSelectedIndex = -1

    // region Add Country Listener
    private val countrySelectionListener = DropDownSelectedListener {
        // Repeated callbacks for the same position are ignored, so re-selecting the current
        // country does not wipe the typed number.
        if (wasCountrySelectionChanged()) {
            // Recorded before processing so the new index becomes the baseline for the next
            // callback.
            previousSelectedIndex = selectedCountryIndex
            processSelectedCountry()
        }
    }
    // endregion

    override var bypassIsValid = tdField.params?.contains("TDFieldOptionIsOptional") == true

    override var asyncValidationListener: AsyncValidationListener? = null

    override val leftIcon: View? = null

    override val statusContainer: ViewGroup? = null

    /**
     * The initializer from setUpStatus assigns the backing field without running the custom
     * setter, so the children's UI state is not applied until status is first assigned.
     */
    override var status: FormContainer.Status = setUpStatus()
        set(value) {
            var status = value
            // View-only and locked params override any assigned value, with view-only taking
            // precedence. For example, assigning DEFAULT to a locked field stores DISABLED and
            // disables the number input.
            if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
                status = FormContainer.Status.VIEW_ONLY
            } else if (tdField.params?.contains("TDFieldOptionLocked") == true) {
                status = FormContainer.Status.DISABLED
            }

            field = status

            // Set field UI state based on the status
            val countryPickerDisabled = tdField.params?.contains("TDFieldOptionDisabledCountryPicker") == true
            // The drop-down is enabled only when params lack TDFieldOptionDisabledCountryPicker,
            // whatever the status; this is re-applied on every assignment.
            countryCodeDropDown.setContainerEnabled(!countryPickerDisabled)
            when (status) {
                FormContainer.Status.DEFAULT -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = FormContainer.Status.DEFAULT
                    setDefaultStateForHost()
                }

                // WARNING and ERROR leave the host form status as it is; the other handled states
                // reset it to Default.
                FormContainer.Status.WARNING -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = FormContainer.Status.WARNING
                }

                FormContainer.Status.ERROR -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = FormContainer.Status.ERROR
                }

                FormContainer.Status.FOCUSED -> {
                    phoneNumberTextInput.setContainerEnabled(true)
                    phoneNumberTextInput.status = FormContainer.Status.FOCUSED
                    setDefaultStateForHost()
                }

                FormContainer.Status.VIEW_ONLY -> {
                    phoneNumberTextInput.setContainerEnabled(false)
                    phoneNumberTextInput.status = FormContainer.Status.VIEW_ONLY
                    setDefaultStateForHost()
                }

                FormContainer.Status.DISABLED -> {
                    phoneNumberTextInput.setContainerEnabled(false)
                    phoneNumberTextInput.status = FormContainer.Status.DISABLED
                    setDefaultStateForHost()
                }

                else -> {
                }
            }
        }

    private val countries
        get() = tdField.options

    /**
     * Reads the spinner position directly; the drop-down must be a PulseFullWidthSpinner or this
     * cast throws.
     */
    private val selectedCountryIndex
        get() = (countryCodeDropDown.dropDown as PulseFullWidthSpinner).selectedItemPosition

    /**
     * Null when the position is outside the options list, including -1 when nothing is selected.
     */
    override val selectedCountry
        get() = countries.getOrNull(selectedCountryIndex)

    /**
     * Rebuilt from the current selection and text on every read, never cached.
     */
    override var fieldValue: String?
        get() = generateFieldValue()
        set(value) = applyFieldValue(value)

    /**
     * Full input text, including the phone-code prefix written by processSelectedCountry.
     */
    override var text: String
        get() = phoneNumberTextInput.text
        set(value) { phoneNumberTextInput.text = value }

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener?
        get() = countryCodeDropDown.itemChangedListener
        set(value) { countryCodeDropDown.itemChangedListener = value }

    /**
     * Order matters. The children must be added before their layout params are cast, and the
     * formatter must be attached before processSelectedCountry writes the code, so that the
     * formatter sees that first text.
     */
    init {
        setUpContainer()
        addComponentsToContainer()
        addSpaceBetweenComponents()
        setUpCountryDropDown()
        setUpPhoneNumberInput()
        processSelectedCountry()
        // Runs after processSelectedCountry, so the field's own text replaces the phone-code
        // prefix just written.
        addFieldText()
        // The test-only identifiers are a content description built from the title for the input,
        // and a name and screen-name marker for the spinner.
        if (ApiInstance.isAutomatedTesting) {
            phoneNumberTextInput.textInputView.contentDescription = "_PhoneInput_" + tdField.title
            (countryCodeDropDown.dropDown as? PulseFullWidthSpinner)?.let { spinner ->
                spinner.accessibilityMarker = "${tdField.name}|${tdField.screenName()}"
            }
        }
    }

    private fun addFieldText() {
        phoneNumberTextInput.textInputView.setText(tdField.text)
    }

    //region ----------------------------------------- initialisation -----------------------------------------

    private fun setUpStatus(): FormContainer.Status {
        // Uses the same param precedence as the status setter: view-only, then locked, then
        // default.
        return when {
            tdField.params?.contains("TDFieldOptionViewOnly") == true -> {
                FormContainer.Status.VIEW_ONLY
            }

            tdField.params?.contains("TDFieldOptionLocked") == true -> {
                FormContainer.Status.DISABLED
            }

            else -> {
                FormContainer.Status.DEFAULT
            }
        }
    }

    private fun setUpPhoneNumberInput() = with(phoneNumberTextInput) {
        textInputView.inputType = InputType.TYPE_CLASS_PHONE
        textInputView.addTextChangedListener(phoneInputFormatter)

        // Reset the host status on EditText activation
        editTextActionListener = (object : EditableTextFormContainer.EditTextActionListener {
            override fun onEditTextActivated() {
                setDefaultStateForHost()
            }
        })
    }

    private fun setUpCountrySelectionListener() {
        countryCodeDropDown.dropDownSelectedListener = countrySelectionListener
    }

    private fun setUpCountrySpinnerEventListener() {
        countryCodeDropDown.spinnerEventListener = (object : PulseFullWidthSpinner.OnSpinnerEventsListener {
            // Sets the child's status directly, bypassing this.status, so the stored status (for
            // example ERROR) and the host form status stay unchanged.
            override fun onSpinnerOpened() {
                // Change Phone Input status back to Default if it's in any state when Drop Down is opened
                phoneNumberTextInput.status = FormContainer.Status.DEFAULT
            }

            override fun onSpinnerClosed() {
            }
        })
    }

    private fun processSelectedCountry() {
        // Does nothing when no country is selected. Otherwise the formatter is told first, so it
        // already uses the new country when the text changes.
        selectedCountry?.let { selected ->
            notifyPhoneTextFormatter(selected)
            // Overwrites the whole input with the new code, discarding any digits typed for the
            // previous country.
            setPhoneInputInitText(selected)
        }
    }

    private fun notifyPhoneTextFormatter(selectedCountry: FieldOption) {
        phoneInputFormatter.selectedCountry = selectedCountry
    }

    private fun setPhoneInputInitText(selectedCountry: FieldOption) {
        val countryCode = countryPhoneHelper.providePhoneCode(selectedCountry)

        phoneNumberTextInput.text = countryCode
    }

    private fun setUpCountryDropDown() {
        // Runs after addComponentsToContainer, so the drop-down already has layout params to
        // narrow.
        makeDropDownShort()
        setDropDownEnabled()
        setUpCountrySelectionListener()
        setUpCountrySpinnerEventListener()
    }

    /**
     * To make an illusion that Phone Input consists of two separate views - DropDown and TextInput.
     */
    private fun makeDropDownShort() {
        with(countryCodeDropDown as View) {
            // The cast fails if the view has no layout params yet; addView supplies them.
            layoutParams = (layoutParams as ViewGroup.LayoutParams).apply {
                width = NumberUtils.dpToPx(70)
            }
        }
    }

    // Area to enable/disable drop-down depending on the value of tag param
    private fun setDropDownEnabled() {
        // True when params contain TDFieldOptionDisabledCountryPicker, so the negation below
        // enables the drop-down only when that param is absent.
        val countryPickerDisabled = tdField.params?.contains("TDFieldOptionDisabledCountryPicker") == true
        countryCodeDropDown.setContainerEnabled(!countryPickerDisabled)
    }

    private fun addSpaceBetweenComponents() = with(countryCodeDropDown as View) {
        // Once added to a LinearLayout, the child holds LinearLayout.LayoutParams, a
        // MarginLayoutParams subclass. Reassigning the params triggers a layout pass with the 8dp
        // end margin.
        val params = layoutParams as MarginLayoutParams
        params.marginEnd = NumberUtils.dpToPx(8)
        layoutParams = params
    }

    private fun addComponentsToContainer() {
        addView(countryCodeDropDown as View)
        addView(phoneNumberTextInput as View)
    }

    private fun setUpContainer() {
        id = R.id.gardafen_form_text_field_content_container
        orientation = HORIZONTAL
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    //endregion
    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        // Applies the same focus setting to both children so they behave as one field.
        countryCodeDropDown.setContainerFocusableInTouchMode(focusableInTouchMode)
        phoneNumberTextInput.setContainerFocusableInTouchMode(focusableInTouchMode)
    }

    override fun setContainerFocusable(focusable: Boolean) {
        countryCodeDropDown.setContainerFocusable(focusable)
        phoneNumberTextInput.setContainerFocusable(focusable)
    }

    override fun setContainerEnabled(enabled: Boolean) {
        countryCodeDropDown.setContainerEnabled(enabled)
        phoneNumberTextInput.setContainerEnabled(enabled)
        // This goes through the status setter, which may replace DEFAULT with VIEW_ONLY or
        // DISABLED for view-only or locked fields and disable the number input again.
        status = if (enabled) FormContainer.Status.DEFAULT else FormContainer.Status.DISABLED
        if (!enabled) countryCodeDropDown.setContainerEnabled(false)
    }

    /**
     * Generates field value JSON string for the selected [FieldOption], containing the country
     * name, the country code and the phone number.
     */
    private fun generateFieldValue(): String? {
        // No selection gives null rather than JSON.
        val selectedCountry = selectedCountry ?: return null
        val countryPhoneCode = countryPhoneHelper.providePhoneCode(selectedCountry)
        // Removes the first occurrence of the code wherever it appears, then trims. For example,
        // code "+44" with text "+44 20 7946 0000" leaves "20 7946 0000".
        val phoneNumber = text.replaceFirst(countryPhoneCode, "").trim()
        // Text holding only the code yields null, so an empty number is reported as no value.
        if (phoneNumber.isEmpty()) return null
        return JSONObject().also { json ->
            json.put(COUNTRY_NAME_KEY, selectedCountry.name)
            // This key stores the option's value, not the phone code, and applyFieldValue never
            // reads it.
            json.put(COUNTRY_CODE_KEY, selectedCountry.value)
            json.put(PHONE_NUMBER_KEY, phoneNumber)
        }.toString()
    }

    /**
     * Applies the specified field value, updating the country code and the phone number.
     */
    private fun applyFieldValue(value: String?) {
        // Null input, bad JSON, a missing key or an unknown country all return silently and leave
        // the field unchanged.
        val value = value ?: return
        val (country, phoneNumber) = parseFieldValue(value) ?: return
        val index = findCountryIndexFor(country) ?: return
        // The phone code comes from the option at the matched index, taken before the selection
        // changes.
        val countryCode = countryPhoneHelper.providePhoneCode(countries.getOrNull(index) ?: return)
        countryCodeDropDown.setDropdownSelection(index)
        // Resets the input to the code and updates the formatter. The next line then appends the
        // stored number, for example "+44" plus "20 7946 0000".
        processSelectedCountry()
        text = countryCode + phoneNumber
    }

    /**
     * Parses the specified field value JSON string, yielding the country name and the phone
     * number as a [Pair], if successful.
     */
    private fun parseFieldValue(fieldValue: String): Pair<String, String>? {
        // Malformed JSON becomes null instead of throwing.
        val json = runCatching { JSONObject(fieldValue) }.getOrNull() ?: return null
        val country = json.takeIfHasKey<String>(COUNTRY_NAME_KEY) ?: return null
        val phoneNumber = json.takeIfHasKey<String>(PHONE_NUMBER_KEY) ?: return null
        return country to phoneNumber
    }

    /**
     * Reads the value stored under [key] as [T], or null when the key is missing, holds null,
     * has an unsupported type or cannot be read.
     */
    private inline fun <reified T> JSONObject.takeIfHasKey(key: String): T? {
        // A missing key or a JSON null returns early, so neither reaches the typed getters below.
        if (!has(key) || isNull(key)) return null
        return try {
            // T is reified, so the branch is picked from the type requested at each call site. A
            // getter that cannot convert the stored value throws, and the catch turns that into a
            // logged null.
            when (T::class) {
                Boolean::class -> getBoolean(key) as? T
                Double::class -> getDouble(key) as? T
                Int::class -> getInt(key) as? T
                Long::class -> getLong(key) as? T
                String::class -> getString(key) as? T
                JSONObject::class -> getJSONObject(key) as? T
                JSONArray::class -> getJSONArray(key) as? T
                else -> {
                    Logger.TDLogE(this, "Unsupported JSON type [${T::class.qualifiedName}]")
                    null
                }
            }
        } catch (e: Exception) {
            Logger.TDLogE(this, e.message)
            null
        }
    }

    /**
     * Finds the index of the country that matches the specified [country], if possible.
     */
    private fun findCountryIndexFor(country: String): Int? {
        // Matches names case-insensitively. With duplicate names the first match wins, and no
        // match (-1) becomes null.
        return countries
            .indexOfFirst { it.name.equals(country, ignoreCase = true) }
            .takeIf { it != -1 }
    }

    /**
     * Resets the status of the host screen to Default state
     */
    private fun setDefaultStateForHost() {
        host.setFormStatus(FormTextFieldContainer.FormStatus.Default)
    }

    /**
     * Checks if current selection did change
     *
     * @return true if selection changes otherwise false
     */
    private fun wasCountrySelectionChanged() = selectedCountryIndex != previousSelectedIndex
}
