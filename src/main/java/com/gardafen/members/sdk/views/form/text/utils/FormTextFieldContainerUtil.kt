/*
 * Validates a FormTextFieldContainer's text against the option flags in its field's params, and
 * builds a user-facing message when validation fails. isValid runs one private check per flag,
 * reading the container's text, fieldValue, formContainer subtype and the field's JSON
 * "field_data". getErrorExplanation calls isValid first and returns a message only for an invalid
 * field, choosing it by checking the flags in a fixed priority order. The date-range check
 * produces a validity flag and a message together, and each half is read through its own accessor.
 */
@file:JvmName("FormTextFieldContainerUtil")

package com.gardafen.members.sdk.views.form.text.utils

import android.text.TextUtils
import android.util.Patterns

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.utils.datePattern
import com.gardafen.members.sdk.utils.extensions.localizedOrDefault
import com.gardafen.members.sdk.utils.maxLength
import com.gardafen.members.sdk.utils.minLength
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.numberLength
import com.gardafen.members.sdk.utils.extensions.isPhoneNumberValid
import com.gardafen.members.sdk.utils.extensions.validateRegex
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.BaseFormFieldContainerView
import com.gardafen.members.sdk.views.form.text.field.container.PhoneInputFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFormContainer

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.joda.time.Days
import org.joda.time.IllegalFieldValueException
import org.joda.time.LocalDate
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Locked, view-only and disabled fields always pass, and an empty value passes when bypassIsValid
 * is set. Otherwise each present flag's check runs in source order, and each outcome is AND-ed
 * into the running result, so no later check can undo an earlier failure.
 */
fun FormTextFieldContainer.isValid(): Boolean {
    if (field?.params?.contains("TDFieldOptionLocked") == true) return true
    if (field?.params?.contains("TDFieldOptionViewOnly") == true) return true

    if (!isEnabled) return true

    val shouldByPassValidation = bypassIsValid && text == ""

    if (shouldByPassValidation) return true

    var result = true

    if (field?.params?.contains("TDFieldOptionCreditCard") == true) {
        result = CreditCardUtil.isCardNumberValid(text)
    }

    if (field?.params?.contains("TDFieldOptionYear") == true) {
        result = result && isValidYear()
    }

    if (field?.params?.contains("TDFieldOptionMonth") == true) {
        result = result && isValidMonth()
    }

    if (field?.params?.contains("TDFieldOptionEmail") == true) {
        result = result && isValidEmail()
    }

    if (field?.params?.contains("TDFieldOptionZipCode") == true) {
        result = result && isValidZipCode()
    }

    if (field?.params?.contains("TDFieldOptionDateOfBirth") == true) {
        result = result && isValidDOB()
    }

    if (field?.params?.contains("TDFieldOptionPhoneNumber") == true) {
        result = result && isValidPhoneNumber()
    }

    if (field?.params?.contains("TDFieldOptionTextArea") == true) {
        result = result && isValidTextArea()
    }

    if (field?.params?.contains("TDFieldOptionCreditCardExpDate") == true) {
        result = result && isValidCreditCardExpDate()
    }

    if (field?.params?.contains("TDFieldOptionAsyncValidation") == true) {
        result = result && getAsyncValidationStatus()
    }

    if (field?.params?.contains("TDFieldOptionRegexValidation") == true) {
        result = result && field!!.validateRegex(text).first
    }

    if (field?.params?.contains("TDFieldOptionDateRangeValidation") == true) {
        result = result && isDateRangeValid()
    }

    if (field?.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
        result = result && isCharacterCounterValid()
    }

    if (field?.params?.contains("TDFieldOptionCountryPhoneNumber") == true) {
        result = result && isValidCountryPhoneNumber()
    }

    // Non-empty text is required whatever the flags say, so an empty field can only be accepted
    // through the early returns above.
    return text.isNotEmpty() && result
}

/**
 * Passes when the container carries no async error. A container that is not a
 * BaseFormFieldContainerView also passes, because the safe cast yields null, which equals null.
 */
private fun FormTextFieldContainer.getAsyncValidationStatus() = (formContainer as? BaseFormFieldContainerView)?.asyncValidationError == null

private fun FormTextFieldContainer.isValidPhoneNumber(): Boolean {

    // Uses the "phonePattern" string from field_data when it is present and non-empty, and
    // otherwise a default pattern that accepts text such as "(212) 555-1234", whose area code
    // cannot start with 0.
    val phoneRegex =
        (field!!.data["field_data"] as? JSONObject)?.optString("phonePattern")?.takeIf { it.isNotEmpty() }
            ?: "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$"
    Logger.TDLogI(this, "Phone pattern" + phoneRegex)
    val pattern: Pattern = Pattern.compile(phoneRegex)
    val matcher: Matcher = pattern.matcher(text)
    // matches() requires the whole text to fit the pattern, not just a substring.
    return matcher.matches()
}

/**
 * Only a TextAreaFormContainer can pass; any other container type falls through to false. A null
 * minLen counts as 0 and a null maxLen means no upper bound, both inclusive, so with minLen 10 and
 * maxLen 500 a 9-character text fails.
 */
private fun FormTextFieldContainer.isValidTextArea(): Boolean {
    (formContainer as? TextAreaFormContainer)?.let { textAreaFormContainer ->

        val minLength = textAreaFormContainer.minLen ?: 0
        val maxLength = textAreaFormContainer.maxLen
        val textLength = text.length

        return if (maxLength != null) {
            minLength <= textLength && textLength <= maxLength
        } else {
            minLength <= textLength
        }
    }
    return false
}

private fun FormTextFieldContainer.isValidZipCode(): Boolean {
    // Accepts a five-digit code or the ZIP+4 form, for example "12345" or "12345-6789".
    val matcher: Matcher = Pattern.compile("^\\d{5}$|^\\d{5}-\\d{4}$").matcher(text)
    return matcher.matches()
}

private fun FormTextFieldContainer.isValidEmail(): Boolean {
    val target: CharSequence = text

    // Empty text is rejected before Android's EMAIL_ADDRESS pattern is consulted.
    return if (TextUtils.isEmpty(target)) {
        false
    } else {
        Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}

private fun FormTextFieldContainer.isValidMonth(): Boolean {
    // Accepts exactly two digits from "01" to "12"; "00" and a single digit such as "5" are
    // not.
    val matcher: Matcher = Pattern.compile("^(01|02|03|04|05|06|07|08|09|10|11|12)$").matcher(text)
    return matcher.matches()
}

private fun FormTextFieldContainer.phoneNumberIsValid(phoneNumberText: String): Boolean {
    return try {
        // The region code comes from the selected country's name. Without a
        // PhoneInputFormContainer or a selection the check fails, and any parse or lookup
        // exception is caught and also reported as invalid.
        val regionCode = (formContainer as? PhoneInputFormContainer)?.selectedCountry?.name ?: return false
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        val phoneNumber = phoneUtil.parse(phoneNumberText, regionCode)
        val numberLength: Int = phoneNumber.numberLength
        phoneUtil.isPhoneNumberValid(numberLength, regionCode)

    } catch (e: Exception) {
        false
    }
}

private fun FormTextFieldContainer.isValidCountryPhoneNumber(): Boolean {
    // Passes when bypass is set and no value is stored. Otherwise a non-null fieldValue is
    // required, but it is the displayed text that gets parsed.
    val isFieldValueNullButByPassValueIsTrue = bypassIsValid && fieldValue == null
    val validValueInput = fieldValue != null && phoneNumberIsValid(text)
    return isFieldValueNullButByPassValueIsTrue || validValueInput
}

private fun FormTextFieldContainer.isValidCreditCardExpDate(): Boolean {
    //Expiration month & year validation
    if (Regex("(?:0[1-9]|1[0-2])/[0-9]{2}").matches(text)) {

        // The fixed substring positions are in range because the regex has already matched exactly
        // the MM/YY shape, for example "05/27".
        val month = text.substring(0, 2).toIntOrNull() ?: return false
        val year = text.substring(3, 5).toIntOrNull() ?: return false

        val today = LocalDate.now()
        // The current year is cut to its last two digits so that it can be compared directly with
        // the card's YY.
        val currentYear =
            today
                .year
                .toString()
                .takeLast(2)
                .toInt()
        val currentMonth = today.monthOfYear
        // In the current year a card is still accepted in its expiry month, because the month
        // comparison is >=; in a later year any month matched by the regex passes.
        return if (year == currentYear) {
            //Card expires this year
            month >= currentMonth
        } else {
            // Any later year is OK as long as the month is OK
            year > currentYear && month <= 12
        }
    }
    return false
}

private fun FormTextFieldContainer.getPhoneNumberErrorExplanation(): String {
    // The hint shows an international spaced format or the US parenthesised format, depending on
    // the flag, and is formatted into a localized template.
    val phoneFormat = if (field?.params?.contains("TDFieldOptionPhoneInternationalFormat") == true)
        "00 00 00 00"
    else
        "(000) 000-0000"

    return "Expected format %s.".localizedOrDefault(phoneFormat)
}

private fun FormTextFieldContainer.isValidYear(): Boolean {
    // Accepts only four-digit years from 2000 through 2999.
    val matcher: Matcher = Pattern.compile("^2[0-9]{3}$").matcher(text)
    return matcher.matches()
}

private fun FormTextFieldContainer.isValidDOB(): Boolean {
    // The international flag selects day-month-year order, and otherwise month-day-year is used.
    // Separators may be "-", space, "/" or "." and need not match each other, and the year must be
    // 19xx or 20xx. "12/31/1990" passes the default order but fails the international one, since
    // 31 is not a valid month.
    val pattern = if (field?.params?.contains("TDFieldOptionInternationalFormat") == true)
        "^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d$"
    else
        "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d$"
    val matcher: Matcher = Pattern.compile(pattern).matcher(text)
    return matcher.matches()
}

private fun FormTextFieldContainer.isCharacterCounterValid(): Boolean {
    // A missing minimum counts as 0 and a missing maximum as Int.MAX_VALUE, and both bounds are
    // inclusive.
    val minLength = field.minLength ?: 0
    val maxLength = field.maxLength ?: Int.MAX_VALUE

    return text.length in minLength..maxLength
}

/**
 * Both accessors rerun the whole parse and check on every call.
 */
private fun FormTextFieldContainer.isDateRangeValid(): Boolean = getDateRangeValidation().first

private fun FormTextFieldContainer.getDateRangeValidationMessage(): String? = getDateRangeValidation().second

private fun FormTextFieldContainer.getDateRangeValidation(): Pair<Boolean, String?> {

    val yearsBetween: Int
    val today: LocalDate
    val parsedDate: LocalDate
    // The range settings come from the "date_range_validation" object inside field_data; when it
    // is absent only the parse itself is checked.
    val data = ((field!!.data["field_data"] as? JSONObject)?.optJSONObject("date_range_validation"))
    try {
        val dtfOut: DateTimeFormatter = DateTimeFormat.forPattern(field.datePattern)
        parsedDate = dtfOut.parseDateTime(text).toLocalDate()
        today = LocalDate.now()
        yearsBetween = Years.yearsBetween(parsedDate, today).years
    } catch (e: Exception) {
        // A parse failure is always invalid. It carries the configured invalid_date_error message
        // only for an IllegalFieldValueException whose upper bound lies in 28..30.
        if (data != null && data.has("invalid_date_error") && e is IllegalFieldValueException && e.upperBound.toInt() in 28..30) {
            return Pair(false, data.optString("invalid_date_error"))
        }
        return Pair(false, null)
    }
    // Whole years of age are turned into approximate days at 365 per year. For example, 17 full
    // years gives 6205, which is below a lower bound of 6570 and so fails with lower_error.
    val diffDays = yearsBetween * 365

    if (data != null) {
        if (data.has("lower")) {
            if (diffDays < data.optInt("lower")) {
                return Pair(false, data.optString("lower_error"))
            }
        }
        if (data.has("upper")) {
            // The upper bound is exclusive: diffDays equal to "upper" already fails.
            if (diffDays >= data.optInt("upper")) {
                return Pair(false, data.optString("upper_error"))
            }
        }
        // With the past-date flag, a date after today fails, using future_date_error when it is
        // configured and otherwise no message. This check only runs when date_range_validation
        // exists.
        if (field?.params?.contains("TDFieldOptionPastDate") == true && Days.daysBetween(parsedDate, today).isLessThan(Days.ZERO)) {
            return if (data.has("future_date_error")) {
                Pair(false, data.optString("future_date_error"))
            } else {
                Pair(false, null)
            }
        }
    }

    return Pair(true, null)
}

/**
 * Returns null for a valid field. Otherwise the first matching flag supplies the message, in this
 * order: regex, async, date-of-birth year, date range, phone. A failure under any other flag
 * yields null.
 */
fun FormTextFieldContainer.getErrorExplanation(): String? {
    if (isValid()) {
        return null
    }

    field?.let {
        if (field?.params?.contains("TDFieldOptionRegexValidation") == true) {
            return field!!.validateRegex(text).second
        }

        if (field?.params?.contains("TDFieldOptionAsyncValidation") == true) {
            return (this.formContainer as? BaseFormFieldContainerView)?.asyncValidationError
        }
        // The date-of-birth year checks read fieldValue rather than text, and only when it holds
        // exactly two "/" separators; the year is whatever follows the last one.
        val enteredCode = this.fieldValue
        if (field?.params?.contains("TDFieldOptionDateOfBirth") == true) {
            val numberOfSlashes = Misc.countStringMatches(enteredCode, "/")
            if (numberOfSlashes == 2) {
                val yearString = enteredCode?.substring(enteredCode.lastIndexOf("/") + 1)
                if (yearString.isNullOrEmpty()) {
                    return ApiInstance.activityHelper.getLocalizedString("Year is missing")
                }

                // trim whitespace from both ends of the year
                var startIdx = 0
                var endIdx = yearString.length - 1
                var startFound = false
                while (startIdx <= endIdx) {
                    val startC = yearString[if (!startFound) startIdx else endIdx]
                    val leftStartingWhitespace = startC <= ' '
                    if (!startFound) {
                        if (!leftStartingWhitespace) {
                            // found first non-whitespace character so end loop using current value of start
                            startFound = true
                        } else {
                            startIdx++
                        }
                    } else {
                        if (!leftStartingWhitespace) {
                            // found the last non-whitespace character
                            break
                        }
                        endIdx--
                    }
                }

                // only allow 4 digits for a year entry
                if (yearString.subSequence(startIdx, endIdx + 1).toString().length != 4) {
                    return ApiInstance.activityHelper.getLocalizedString("Year must have 4 digits")
                }
            }
        }

        if (field?.params?.contains("TDFieldOptionDateRangeValidation") == true) {
            return getDateRangeValidationMessage()
        }

        if (field?.params?.contains("TDFieldOptionPhoneNumber") == true) {
            return getPhoneNumberErrorExplanation()
        }
    }

    return null
}
