/*
 * Chooses and builds the FormContainer for a Field by checking its params and options in a fixed
 * order, then puts a placeholder hint on editable containers. A phone-number field becomes a
 * composite: it is split into a made-up text field and a made-up country-code drop-down, each
 * built as its own container. Those two are wrapped together with a formatter that shares a single
 * country helper with the drop-down's flag display. getNewFieldData separately builds a standalone
 * free-text Field with a fallback title.
 */
package com.gardafen.members.sdk.views.form.text.utils

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.views.DefaultSpinnerValueProvider
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.SpinnerValueProvider
import com.gardafen.members.sdk.views.form.text.field.container.AutoCompleteFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.CalendarPickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.CardTextInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.PhoneInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TextInputFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TimePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.phonehelpers.GardafenCountryPhoneHelper
import com.gardafen.members.sdk.views.form.text.phonehelpers.GardafenPhoneInputFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

object FormFieldContainerViewFactory {

  /**
   * These names mark the made-up sub-fields of a phone input, so they can be told apart from the
   * fields they were split from.
   */
  const val PHONE_INPUT_TEXT_FIELD_NAME = "PHONE_INPUT_TEXT_FIELD"
  const val PHONE_INPUT_COUNTRY_CODE_FIELD_NAME = "PHONE_INPUT_COUNTRY_CODE_FIELD"

  fun createContainer(
    field: Field,
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    formController: BaseViewController?
  ): FormContainer = initContainer(field, mainAct, host, formController)
    .apply {
      // The placeholder is applied after construction, so it covers every branch of initContainer
      // in one place.
      setUpPlaceholder(this, field)
    }

  private fun setUpPlaceholder(formContainer: FormContainer, field: Field) {
    // Only editable containers expose textInputView. A null placeholder leaves any existing hint
    // as it is.
    if (formContainer is EditableTextFormContainer) {
      FormFieldUtils.createPlaceholder(field)?.let {
        formContainer.textInputView.hint = it
      }
    }
  }

  private fun initContainer(
    field: Field,
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    formController: BaseViewController?
  ): FormContainer = when {
    // The first matching condition wins, so order matters. A phone field carries country options,
    // so it must be checked before the options test, or it would become a plain drop-down. A field
    // that has options and also the date-picker flag becomes a drop-down and never reaches the
    // date picker.
    field?.params?.contains("TDFieldOptionCountryPhoneNumber") == true -> providePhoneInputContainer(field, mainAct, host, formController)
    field.options.size > 0 -> provideDropDownFormContainer(field, mainAct, host, formController)
    field?.params?.contains("TDFieldOptionDatePicker") == true -> DatePickerFormContainerView(field, mainAct, formController)
    field?.params?.contains("TDFieldOptionCalendarPicker") == true -> CalendarPickerFormContainerView(
      mainAct,
      host,
      formController,
      field
    )
    field?.params?.contains("TDFieldOptionTimePicker") == true -> TimePickerFormContainerView(
      mainAct,
      host,
      formController,
      field
    )
    // If a field has several of these flags, autocomplete is chosen over text area, and text area
    // over credit card. Anything unmatched falls back to a plain text input.
    field?.params?.contains("TDFieldOptionAutocomplete") == true -> AutoCompleteFormContainerView(mainAct, host, formController, field)
    field?.params?.contains("TDFieldOptionTextArea") == true -> TextAreaFormContainerView(mainAct, formController, field, host)
    field?.params?.contains("TDFieldOptionCreditCard") == true -> CardTextInputFormContainerView(mainAct, host, formController, field)
    else -> provideTextInputFormContainer(field, mainAct, host, formController)
  }

  private fun providePhoneInputContainer(
    field: Field,
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    formController: BaseViewController?
  ): FormContainer {
    // The sub-containers are built directly rather than through initContainer, so they skip the
    // routing and never get a placeholder from setUpPlaceholder.
    val textInputContainer = providePhoneInputTextField(field).let {
      provideTextInputFormContainer(it, mainAct, host, formController)
    }

    // A single helper instance feeds both the flag value provider and the formatter, so the
    // drop-down and the number formatting use the same country data.
    val countryCodeProvider = GardafenCountryPhoneHelper()

    return providePhoneInputDropDownField(field).let {
      val style = providePhoneInputDropDownStyle()
      // The phone drop-down shows each option's flag instead of its text, and it uses its own
      // separator style.
      val valueProvider = providePhoneSpinnerValueProvider(field.options, countryCodeProvider)
      provideDropDownFormContainer(it, mainAct, host, formController, style, valueProvider)
    }.let {
      PhoneInputFormContainerView(
        mainAct,
        field,
        host,
        GardafenPhoneInputFormatter(countryCodeProvider, PhoneNumberUtil.createInstance(mainAct)),
        countryCodeProvider,
        it,
        textInputContainer
      )
    }
  }

  private fun providePhoneInputTextField(phoneInputField: Field): Field {
    val fieldOptions = arrayListOf<String>()

    // Only the locked and view-only flags pass to the text part. Every other param of the phone
    // field is dropped, so this text field always takes the plain-text route.
    if (phoneInputField?.params?.contains("TDFieldOptionLocked") == true) {
      fieldOptions.add("TDFieldOptionLocked")
    }

    if (phoneInputField?.params?.contains("TDFieldOptionViewOnly") == true) {
      fieldOptions.add("TDFieldOptionViewOnly")
    }

    return Field().apply {
      this.name = PHONE_INPUT_TEXT_FIELD_NAME
      this.type = "formTextField"
      this.params = fieldOptions
    }
  }

  private fun providePhoneInputDropDownField(phoneInputField: Field): Field {
    val fieldOptions = arrayListOf<String>()

    // The else-if chain adds at most one entry. Locked, view-only and disabled-country-picker all
    // become the single locked flag, so a view-only phone field still shows a locked country
    // selector.
    if (phoneInputField.params?.contains("TDFieldOptionLocked") == true) {
      fieldOptions.add("TDFieldOptionLocked")
    } else if (phoneInputField.params?.contains("TDFieldOptionViewOnly") == true) {
      fieldOptions.add("TDFieldOptionLocked")
    } else if (phoneInputField?.params?.contains("TDFieldOptionDisabledCountryPicker") == true) {
      fieldOptions.add("TDFieldOptionLocked")
    }

    return Field().apply {
      this.name = PHONE_INPUT_COUNTRY_CODE_FIELD_NAME
      this.type = "formTextField"
      this.options = phoneInputField.options
      this.params = fieldOptions
    }
  }

  private fun provideTextInputFormContainer(
    field: Field,
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    formController: BaseViewController?
  ): TextInputFormContainer {
    return TextInputFormContainerView(mainAct, host, formController, field)
  }

  /**
   * The default arguments are evaluated on every call, so a normal drop-down gets a fresh default
   * style and a text-based value provider. The phone path passes its own instead.
   */
  private fun provideDropDownFormContainer(
    field: Field,
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    formController: BaseViewController?,
    componentStyle: PulseComponentStyle = provideDefaultStyle(),
    selectedValueProvider: SpinnerValueProvider = provideSpinnerValueProvider(field.options)
  ): DropDownFormContainer {
    return DropDownFormContainerView(mainAct, host, formController, field, componentStyle, selectedValueProvider)
  }

  private fun providePhoneSpinnerValueProvider(
    options: List<FieldOption>,
    countryPhoneHelper: GardafenCountryPhoneHelper
  ): SpinnerValueProvider = object : SpinnerValueProvider {
    override fun provideValueFor(index: Int): String {
      // An index outside the options gives an empty string rather than an exception, and so does a
      // null flag.
      return options.getOrNull(index)?.let {
        countryPhoneHelper.provideFlag(it)
      } ?: ""
    }
  }

  private fun provideSpinnerValueProvider(options: List<FieldOption>): SpinnerValueProvider {
    // The option texts are copied into a list once, so the value at index i is options[i].text as
    // it was when the container was created.
    return DefaultSpinnerValueProvider(options.map { it.text })
  }

  private fun provideDefaultStyle() = PulseComponentStyle.createDefault()

  /**
   * Both separator colours get the same value, so hovering does not change the phone drop-down's
   * separator. Every other property keeps its default.
   */
  private fun providePhoneInputDropDownStyle() = provideDefaultStyle().copy(
    separatorColor = 0xFFF7F9F9.toInt(),
    hoveredSeparatorColor = 0xFFF7F9F9.toInt()
  )

  /**
   * Creates a text field holding new (additional) field data.
   *
   * @param value  value of the additional field data.
   * @param placeholder hint to the user about
   * what information to enter in the field.
   */
  @JvmStatic
  fun getNewFieldData(value: String, placeholder: String?): Field {
    val data = Field()
    data.name = "additionalValue"
    data.type = "formTextField"
    // A null or empty placeholder falls back to "Please Describe". For example,
    // getNewFieldData("abc", "") gives title "Please Describe" and text "abc". The placeholder is
    // stored as the title, not as a hint.
    data.title = if (placeholder == null || placeholder.isEmpty()) {
      "Please Describe"
    } else placeholder
    data.text = value
    return data
  }
}
