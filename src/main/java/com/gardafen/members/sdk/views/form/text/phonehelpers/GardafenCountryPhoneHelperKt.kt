/*
 * Turns a two-letter country code into its flag emoji by mapping each letter to its Unicode
 * regional indicator symbol.
 */
@file:JvmName("GardafenCountryPhoneHelperKt")

package com.gardafen.members.sdk.views.form.text.phonehelpers

import java.util.Locale

internal fun String.toFlagEmoji(): String {
    if (length != 2) { // Kotlin String length
        return this
    }

    val countryCode = this.uppercase(Locale.ROOT)
    // Each letter is offset from 'A' onto the regional indicators, which start at U+1F1E6, so "us"
    // becomes "US" and then U+1F1FA U+1F1F8.
    val firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
    val secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6

    // Both code points are computed before this check but become characters only when both chars
    // are letters; otherwise the input is returned as is.
    return if (Character.isLetter(countryCode[0]) && Character.isLetter(countryCode[1])) {
        String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    } else {
        this
    }
}
