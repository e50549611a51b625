/*
 * Declares a single-method contract that maps a country option to a flag string.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption

fun interface CountryFlagProvider {

    fun provideFlag(
        countryData: FieldOption,
    ): String
}
