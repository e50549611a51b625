/*
 * Builds a Pharmacy from a JSON object and keeps the raw object on the result. Address parts are
 * read from pipe-separated keys. Each string field uses optString, so a missing key gives an empty
 * string instead of an error. Coordinates fall back to the Pharmacy's existing values when they
 * are missing or not numeric.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.utils.extensions.plusAssign
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

internal object PharmacyDeserializable : JsonDeserializable<Pharmacy> {
    override fun fromJson(rawData: JSONObject): Pharmacy {
        val ph = Pharmacy()

        with(ph) {
            this.rawData = rawData
            storeName = rawData.optString("StoreName")
            addressLine1 = rawData.optString("Address|AddressLine1")
            addressLine2 = rawData.optString("Address|AddressLine2")
            state = rawData.optString("Address|State")
            zip = rawData.optString("Address|ZipCode")
            primaryPhone = rawData.optString("PrimaryPhone")
            pharmacy_id = rawData.optString("id")
            erxVendorId = rawData.optString("erx_vendor_id")
            erxVendorCode = rawData.optString("erx_vendor_code")
            distance = rawData.optString("distance")
            city = rawData.optString("Address|City")
            isBranded = rawData.optString("isBranded")
            // Example: "40.7" becomes 40.7, while "" or "n/a" gives null, so lat keeps its current
            // value.
            lat = rawData.optString("Address|Latitude").toDoubleOrNull() ?: lat
            lng = rawData.optString("Address|Longitude").toDoubleOrNull() ?: lng
            // The summary is appended only if some address part is set. addressLine1 and city are
            // joined with a comma, for example "1 Main St, Boston, MA 02101".
            if (addressLine1.isNotEmpty() ||
                city.isNotEmpty() ||
                state.isNotEmpty() ||
                zip.isNotEmpty()
                ) {
                addressString += "${listOf(addressLine1, city).filter { it.isNotEmpty() }.joinToString(", ")}, ${state} $zip"
            }
        }
        return ph
    }
}
