/*
 * Formats Pharmacy fields into display strings: a two-line address and a map marker snippet.
 */
package com.gardafen.members.sdk.utils

import android.text.TextUtils

import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.utils.extensions.localized

fun Pharmacy.getFullAddress(forAccessibility: Boolean = false): String {
    var state = this.state
    // For accessibility, stateName replaces state only when it is non-empty.
    if (forAccessibility && !TextUtils.isEmpty(this.stateName)) {
        state = this.stateName
    }

    // Address line, a newline, then "city, state zip".
    return (this.addressLine1 +
            " \n" + this.city +
            ", " + state +
            " " + this.zip)
}

fun Pharmacy.getMapSnippet(): String {
    return this.storeName + " \n " + "Show more details.".localized()
}
