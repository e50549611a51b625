/*
 * Classifies Link values by their url and string text and resolves the color they are drawn in.
 */
@file:JvmName("LinkUtils")

package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.utils.ColorUtils

internal fun Link.isValid(): Boolean = !url.isNullOrBlank() && !string.isNullOrBlank()

internal fun Link.isBold(): Boolean = !url.isNullOrBlank() &&
    !string.isNullOrBlank() &&
    url == LINK_URL_BOLD

/**
 * Matches by prefix, so any url beginning with the call or screen action url counts, while bold
 * needs an exact match.
 */
internal fun Link.isInternalAction(): Boolean =
    !url.isNullOrBlank() && !string.isNullOrBlank() &&
        (url.startsWith(LINK_URL_CALL) || url.startsWith(LINK_URL_SCREEN))

/**
 * A blank linkColor counts as absent and falls back to defaultColor.
 */
@ColorInt
internal fun Link.getColorOrDefault(
    context: Context,
    @ColorInt defaultColor: Int = ColorUtils.linkColor(context)
): Int = linkColor?.ifBlank { null }?.let { ColorUtils.colorForColorString(context, it) } ?: defaultColor

internal const val LINK_URL_BOLD = "http://bold"
internal const val LINK_URL_CALL = "http://gardafen/action/call"
internal const val LINK_URL_SCREEN = "http://gardafen/action/screen"
