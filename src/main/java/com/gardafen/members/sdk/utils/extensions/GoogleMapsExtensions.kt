/*
 * Adds a GoogleMap.addMarker overload that builds a fresh MarkerOptions with a lambda before
 * adding it.
 */
package com.gardafen.members.sdk.utils.extensions

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

inline fun GoogleMap.addMarker(crossinline optionsActions: MarkerOptions.() -> Unit): Marker? {
    return addMarker(MarkerOptions().apply { optionsActions() })
}
