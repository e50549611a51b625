@file:JvmName("StringUtils")

package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.utils.Logger
import java.util.Calendar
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

/**
 * Like [localized], but formats this string itself where that gives null.
 */
fun String.localizedOrDefault(vararg mapFormatArguments: Any?): String =
    localized(*mapFormatArguments) ?: String.format(this, *mapFormatArguments)

fun String.numbersOnly(): String = filter { it.isDigit() }

/**
 * Null for a null or blank string and for the error color; otherwise the color it names.
 */
fun String?.colorOrNull(context: Context): Int? =
    this?.ifBlank { null }?.let { ColorUtils.colorForColorString(context, it).colorOrNull() }

/**
 * Amex numbers are grouped 4-6-5 (at most 17 characters with spaces), all others 4-4-4-4 (at most
 * 19).
 */
fun String.formatCreditCardNum(numberType: CreditCardUtil.CardType): String {
    val cc = replace(" ", "")
    return if (numberType == CreditCardUtil.CardType.AMEX) {
        cc.chunkedAt(4, 10).take(17)
    } else {
        cc.chunkedAt(4, 8, 12).take(19)
    }
}

private fun String.chunkedAt(vararg positions: Int): String =
    (listOf(0) + positions.filter { it < length } + length).zipWithNext { from, to -> substring(from, to) }
        .filter { it.isNotEmpty() }.joinToString(" ")

/*
 * The text field formatters below take the text as typed and give the text to show, or null when
 * the last keystroke is refused and the previous text stays.
 */

private fun String.digitsOnly(): String = replace("(", "").replace(")", "").replace(" ", "")
    .replace("-", "").replace("+", "")

private fun String.toIntOrZero(): Int = toIntOrNull() ?: 0

/**
 * MM/DD/YYYY, or DD/MM/YYYY with the international format option; the slashes are added after the
 * second and fifth characters, and deleting one also deletes the character before it.
 */
fun String.dobTextField(start: Int, count: Int, field: Field?): String? {
    val inputString = StringBuilder(this)
    if (count == 0) {
        if (length == start && (start == 2 || start == 5) && inputString.isNotEmpty()) {
            inputString.deleteCharAt(inputString.length - 1)
        }
    } else if (inputString.length == 2 || inputString.length == 5) {
        inputString.append("/")
    }
    val items = inputString.split("/").map { it.trim() }
    val international = field?.params?.contains("TDFieldOptionInternationalFormat") == true
    val month = items.getOrNull(if (international) 1 else 0)
    val day = items.getOrNull(if (international) 0 else 1)
    val year = items.getOrNull(2)
    val currentYear = Calendar.getInstance().get(Calendar.YEAR).toString()

    var acceptChar = true
    if (month != null) {
        when {
            // No month starts with a digit above 1.
            month.length == 1 -> if (month.toIntOrZero() > 1) acceptChar = false
            month.length > 2 -> acceptChar = false
            month.length == 2 -> if (month.toIntOrZero() !in 1..12) acceptChar = false
        }
    }
    if (!day.isNullOrEmpty()) {
        when {
            // Days run from 01 to 31.
            day.length == 1 -> if (day.toIntOrZero() > 3) acceptChar = false
            day.length > 2 -> acceptChar = false
            day.toIntOrZero() !in 1..31 -> acceptChar = false
        }
    }
    if (!year.isNullOrEmpty()) {
        when {
            year.length > 4 -> acceptChar = false
            year.toIntOrZero() > currentYear.substring(0, year.length).toIntOrZero() -> acceptChar = false
            year.toIntOrZero() < 1 -> acceptChar = false
        }
    }
    return if (acceptChar) inputString.toString() else null
}

/**
 * US numbers as "(AAA) BBB-CCCC", at most 10 digits; with the international format option, pairs
 * of digits, at most 8.
 */
fun String.phoneTextField(field: Field?): String? {
    val digits = digitsOnly()
    return if (field?.params?.contains("TDFieldOptionPhoneInternationalFormat") == true) {
        when {
            digits.length > 8 -> null
            digits.length <= 2 -> digits
            else -> digits.chunked(2).joinToString(" ")
        }
    } else {
        when {
            digits.length > 10 -> null
            digits.isEmpty() -> ""
            digits.length < 4 -> "($digits"
            digits.length < 7 -> "(${digits.substring(0, 3)}) ${digits.substring(3)}"
            else -> "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        }
    }
}

/**
 * Five digits, or ZIP+4 as "12345-6789".
 */
fun String.zipCodeTextField(): String? {
    val digits = digitsOnly()
    return when {
        digits.length > 9 -> null
        digits.length >= 6 -> digits.substring(0, 5) + "-" + digits.substring(5)
        else -> digits
    }
}

/**
 * A single digit above 1 is zero-padded, as no month starts with it; a month above 12 is refused.
 */
fun String.monthTextField(): String? {
    val digits = digitsOnly()
    return when {
        digits.length > 2 -> null
        digits.length == 1 -> if (digits.toIntOrZero() > 1) "0$digits" else digits
        digits.length == 2 && digits.toIntOrZero() > 12 -> null
        else -> digits
    }
}

fun String.yearTextField(): String? {
    val digits = digitsOnly()
    return if (digits.length > 4) null else digits
}

/**
 * A card expiry date as "MM/YY", with the month checked as in [monthTextField].
 */
fun String.creditCardExpDate(): String? {
    val digits = replace("/", "").digitsOnly()
    if (digits.length > 4) return null
    val month = digits.take(2).monthTextField() ?: return null
    return if (digits.length > 2) month + "/" + digits.substring(2) else month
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
