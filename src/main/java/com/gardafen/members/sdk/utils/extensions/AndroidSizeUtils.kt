/*
 * Helpers for android.util.Size: a 0×0 empty constant, emptiness check, destructuring and aspect
 * ratio.
 */
@file:JvmName("AndroidSizeUtils")

package com.gardafen.members.sdk.utils.extensions

import android.util.Size

@JvmField
internal val EMPTY_SIZE = Size(0, 0)

internal fun Size.isEmpty() = this == EMPTY_SIZE

internal val Size.aspectRatio: Float
    get() = when (this) {
        // Avoids 0/0 giving NaN; e.g. 1920×1080 gives about 1.78.
        EMPTY_SIZE -> 0f
        else -> width.toFloat() / height
    }

internal operator fun Size.component1(): Int = width

internal operator fun Size.component2(): Int = height
