/*
 * Adds the device location to a request's params, creating a new request when the receiver is
 * null.
 */
@file:JvmName("UrlRequestUtils")

package com.gardafen.members.sdk.utils.extensions

import android.location.Location

import com.gardafen.members.sdk.api.URLRequest

private const val LATITUDE_KEY = "geoLat"
private const val LONGITUDE_KEY = "geoLon"
private const val ACCURACY_KEY = "geoAccuracy"

/**
 * Works on a null receiver and returns the request that now holds the geoLat, geoLon and
 * geoAccuracy entries.
 */
fun URLRequest?.addLocationData(location: Location) =
        initIfNeeded().apply {
            params[LATITUDE_KEY] = location.latitude
            params[LONGITUDE_KEY] = location.longitude
            params[ACCURACY_KEY] = location.accuracy
        }

fun URLRequest?.initIfNeeded(): URLRequest {
    if (this == null) return URLRequest()
    return this
}
