/*
 * Holds one pharmacy result in memory: its map Marker, name and address parts, phone and fax
 * strings, vendor ids, distance, flags, coordinates and the source JSON; it is not persisted.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

public final class Pharmacy {
    // region Vars
    public Marker marker;

    /**
     * Text fields start as empty strings rather than null, so unset values can be read without
     * null checks.
     */
    public String storeName = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
    public String addressStringRaw = "";
    public SpannableStringBuilder addressString = new SpannableStringBuilder();
    public String city = "";
    public String state = "";
    public String stateName = "";
    public String zip = "";
    public String primaryPhone = "";
    public String formattedPhoneNumber = "";
    public String formattedFaxNumber = "";
    public String erxVendorId = "";
    public String erxVendorCode = "";
    public String pharmacy_id = "";
    public String distance = "";
    public boolean isMailOrder;
    public boolean is24hr;
    public String is24hrLabel = "";
    /**
     * Coordinates default to -1 instead of 0 until set.
     */
    public double lat = -1;
    public double lng = -1;
    public String isBranded = "";
    public JSONObject rawData;

    // endregion
}
