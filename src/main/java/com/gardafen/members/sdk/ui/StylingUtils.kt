/*
 * Builds a TDFont from a TextTypography, converting its sp text size to pixels.
 */
@file:JvmName("StylingUtils")

package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.data.TDFont
import com.gardafen.ui.NumberUtils

internal fun TextTypography.toTDFont(): TDFont =
    TDFont(
        font.toTypeface(),
        NumberUtils.spToPx(textSize)
    )
