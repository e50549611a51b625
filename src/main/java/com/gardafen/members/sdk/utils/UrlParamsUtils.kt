/*
 * Builds the multi-line text shown for a pharmacy: the store name, then each non-empty address
 * line on its own line, a city/state/zip line, and a localized phone label followed by the number.
 * Address parts that are null or empty are skipped entirely, but the phone line is always
 * appended.
 */
@file:JvmName("UrlParamsUtils")

package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.utils.extensions.localized

fun getPharmacyViewText(storeName : String? = null,
                        addressLine1: String? = null,
                        addressLine2: String? = null,
                        city: String? = null,
                        state: String? = null,
                        zip: String? = null,
                        formattedPhoneNumber: String? = null): String {

    val builder = StringBuilder()
    if (addressLine1 != null && addressLine1.isNotEmpty()) {
        builder.append(addressLine1)
        builder.append("\n")
    }

    if (addressLine2 != null && addressLine2.isNotEmpty()) {
        builder.append(addressLine2)
        builder.append("\n")
    }

    // City carries the trailing comma and state the leading space, so "Springfield", "IL",
    // "627011234" becomes "Springfield, IL 62701".
    if (city != null && city.isNotEmpty()) {
        builder.append(city)
        builder.append(",")
    }

    if (state != null && state.isNotEmpty()) {
        builder.append(" ")
        builder.append(state)
    }

    var zipTest = zip
    if (zipTest != null && zipTest.isNotEmpty()) {
        if (zipTest.length == 9) { // strip the extra digits
            zipTest = zipTest.substring(0, 5)
        }
        builder.append(" ")
        builder.append(zipTest)
    }

    builder.append("\n")
           .append("Phone".localized())
           .append(" ")
           .append(formattedPhoneNumber)

    return "${storeName ?: ""}\n$builder"
}
