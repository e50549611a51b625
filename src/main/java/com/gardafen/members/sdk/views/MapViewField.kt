/*
 * Reports map support only when maps are available and a geo API key exists.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import com.gardafen.members.sdk.utils.Misc

internal fun Context.isGoogleMapsSupported(): Boolean =
    Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(this)
