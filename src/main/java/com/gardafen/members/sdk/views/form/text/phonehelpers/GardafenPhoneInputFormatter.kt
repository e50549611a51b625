/*
 * Rewrites the phone field's text on every edit. The result starts with the selected country's
 * dialling code, holds only digits up to that country's maximum length, and is laid out by
 * libphonenumber's as-you-type formatter. Assigning selectedCountry rebuilds the formatter and the
 * length limit, and until both exist, edits pass through untouched. afterTextChanged runs
 * prepareInputForFormatting, then formatPhoneNumber, then writes the result over the whole
 * Editable.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import android.text.Editable

import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.extensions.obtainMaxPhoneNumberLength
import com.gardafen.members.sdk.utils.extensions.numbersOnly

import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * Default implementation of [PhoneInputFormatter].
 * It provides formatting by using the [PhoneNumberUtil] to obtain a phone formatter according
 * to the [FieldOption] based [CountryCodeProvider] and it also obtains the maximum phone length
 * using the [PhoneNumberUtil].
 *
 * @param phoneCodeProvider The [CountryCodeProvider] responsible for providing the country code.
 * @param phoneNumberUtil The [PhoneNumberUtil] to use for number formatting and max phone length.
 */
class GardafenPhoneInputFormatter constructor(
    private val phoneCodeProvider: CountryCodeProvider,
    private val phoneNumberUtil: PhoneNumberUtil
) : PhoneInputFormatter {

    /**
     * Keeps track of the country selected earlier recalculating needed values for formatting
     * if a new value is assigned.
     */
    override var selectedCountry: FieldOption? = null
        set(value) {
            field = value
            invalidateSelectedCountry(value)
        }

    private var phoneFormatter: AsYouTypeFormatter? = null
    /**
     * Int.MAX_VALUE marks an unknown limit and makes canFormattingBePerformed return false.
     */
    private var phoneLength: Int = Int.MAX_VALUE
    /**
     * This flag is set while this listener rewrites the text, because replace fires
     * afterTextChanged again and would otherwise recurse.
     */
    private var isSelfChange: Boolean = false


    private fun invalidateSelectedCountry(newCountry: FieldOption?) {
        phoneFormatter = newCountry?.let {
            phoneCodeProvider.providePhoneCode(it)?.let { phoneCode ->
                phoneNumberUtil.getAsYouTypeFormatter(phoneCode)
            }
        }

        // The limit is looked up by the option's name, and a null country or a missing limit
        // leaves the MAX_VALUE sentinel.
        phoneLength = phoneNumberUtil.obtainMaxPhoneNumberLength(newCountry?.name ?: "") ?: Int.MAX_VALUE
    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null || isSelfChange || !canFormattingBePerformed()) {
            return
        }

        isSelfChange = true
        formatText(s)
        isSelfChange = false
    }

    internal fun canFormattingBePerformed(): Boolean {
        return selectedCountry != null && phoneFormatter != null && phoneLength != Int.MAX_VALUE
    }


    internal fun formatText(inputText: Editable) {
        val formatText = prepareInputForFormatting(inputText.toString())
        val formattedText = formatPhoneNumber(formatText)
        inputText.replace(0, inputText.length, formattedText)
    }

    /**
     * With code "+1" and a limit of 11, "+1 (555) 123-45678" becomes the digits "1555123456789",
     * is cut to "15551234567" and is returned as "+15551234567". The limit counts the country-code
     * digits too.
     */
    internal fun prepareInputForFormatting(inputText: String): String {
        // 1. Keep the country code at the beginning to allow formatting and limit phone length.
        val prefixedText = keepCountryCode(inputText)
        // 2. Remove all not needed characters.
        val normalizedPhoneNumber = prefixedText.numbersOnly()
        // 3. Remove extra digits if phone length is bigger than corresponding limit.
        val normalizedLimitedPhone =
            normalizedPhoneNumber.substring(0, normalizedPhoneNumber.length.coerceAtMost(phoneLength))

        return "+$normalizedLimitedPhone"
    }

    internal fun keepCountryCode(inputText: String): String {
        val countryCodeString = selectedCountry?.let { phoneCodeProvider.providePhoneCode(it) }
            ?: return inputText
        // Text that no longer starts with the code, for example after the user deletes into the
        // prefix, is replaced by the bare code and the rest is discarded.
        return if (inputText.startsWith(countryCodeString)) {
            inputText
        } else {
            countryCodeString
        }
    }

    internal fun formatPhoneNumber(unformattedNormalizedPhone: String): String {
        var formattedPhone = ""
        val phoneFormatter = phoneFormatter ?: return unformattedNormalizedPhone
        phoneFormatter.clear()
        // The formatter is cleared and fed the whole string each time, and inputDigit returns the
        // layout of everything entered so far, so only the last result is kept.
        for (char in unformattedNormalizedPhone) {
            formattedPhone = phoneFormatter.inputDigit(char)
        }

        return formattedPhone
    }
}
