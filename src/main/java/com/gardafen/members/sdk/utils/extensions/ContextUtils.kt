@file:JvmName("ContextUtils")

package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import androidx.annotation.DimenRes
import com.gardafen.members.sdk.utils.DimensionUtils

/**
 * Returns 0 when no drawable with this name exists in this package.
 */
fun Context.getDrawableIdByName(name: String): Int {
    return resources.getIdentifier(name, "drawable", packageName)
}

fun Context.dpPixel(@DimenRes resId: Int): Int = DimensionUtils.dpResToPx(this, resId)
