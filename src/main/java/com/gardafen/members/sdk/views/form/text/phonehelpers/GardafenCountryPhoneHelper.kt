/*
 * Supplies a country's flag and dialling prefix from one option. The flag comes from the option's
 * name and the prefix from the digits in its value.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.extensions.numbersOnly

/**
 * Default implementation of [CountryPhoneHelper].
 * It provides flag using unicode flag emojis.
 * Phone code is provided by the country value, removing all non-numeric chars and prepending
 * country code with a '+'.
 */
class GardafenCountryPhoneHelper : CountryPhoneHelper {

    override fun provideFlag(countryData: FieldOption): String {
        // A null name gives an empty string, and a name that is not two letters comes back
        // unchanged.
        return countryData.name?.toFlagEmoji() ?: ""
    }

    override fun providePhoneCode(countryData: FieldOption): String {
        val countryCode = countryData.value.numbersOnly()
        // A value of "1" yields "+1", and a value with no digits gives an empty result.
        return if (countryCode.isBlank()) "" else "+$countryCode"
    }
}
