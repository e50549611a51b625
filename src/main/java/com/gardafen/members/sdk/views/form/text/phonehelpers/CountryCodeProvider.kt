/*
 * Declares a single-method contract that maps a country option to its phone-code string.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption

fun interface CountryCodeProvider {

    fun providePhoneCode(
        countryData: FieldOption,
    ): String
}
