@file:JvmName("StringUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.Logger
import java.util.Locale

private const val Template = "M M / D D / Y Y Y Y"

private const val MMDDYYYY = "MM/DD/YYYY"

/**
 * Splitting on single spaces yields empty parts for repeated spaces; firstOrNull drops them, so
 * "ann  lee" gives "AL".
 */
fun String?.getInitials(size: Int = 2): String {
    return if (!isNullOrEmpty()) {
        split(" ")
            .mapNotNull(String::firstOrNull)
            .take(size)
            .joinToString("")
            .uppercase()
    } else {
        ""
    }
}

/**
 * Calls `ActivityHelper#getLocalizedString(text, args)` from ApiInstance if [ApiInstance.activityHelper]
 * is not null, otherwise will return null and will log an error.
 */
fun String.localized(vararg mapFormatArguments: Any?): String? {
    val activityHelper = ApiInstance.activityHelper
    if (activityHelper != null) {
        // Format arguments are forwarded unchanged as a spread vararg.
        return activityHelper.getLocalizedString(this, *mapFormatArguments)
    }
    Logger.TDLogE(
        this,
        "String [$this] can't be localized as " +
                "ApiInstance.activityHelper is null"
    )
    return null
}

fun String.normalizeDateFormat(): String {
    var result = this

    // Both the source format and its replacement are localized, so replacement happens only when
    // the text contains the localized form of MM/DD/YYYY.
    val oldDateFormat = MMDDYYYY.localized()

    if (oldDateFormat != null) {
        val newDateFormat = Template.localized()

        if (newDateFormat != null && contains(oldDateFormat)) {
            result = replace(oldDateFormat, newDateFormat)
        }
    }
    // Returns the original string whenever either lookup fails.
    return result
}

/**
 * to avoid UI issues when some text has any sort of 'null' text or is blank, or is null
 */
fun String?.hasNoNullText(): Boolean {
    // Any case-insensitive occurrence of "null" rejects the text, so words like "annulled" also
    // return false.
    return this?.let {
        it.isNotBlank() && !it.lowercase(Locale.getDefault()).contains("null")
    } ?: false
}

/**
 * Like [localized], but gives an empty string where that gives null.
 */
fun String.localizedOrEmpty(vararg mapFormatArguments: Any?): String =
    localized(*mapFormatArguments) ?: ""

fun CharSequence?.toStringOrEmpty(): String = this?.toString() ?: ""
