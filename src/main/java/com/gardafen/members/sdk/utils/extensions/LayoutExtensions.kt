/*
 * Derives drawing values from a Layout: whether rounded corners apply, its typography and border
 * style from their factories, and a pixel Size.
 */
package com.gardafen.members.sdk.utils.extensions

import android.util.Size
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

/**
 * Needs both a positive radius and a positive border thickness, so a radius with no thickness
 * gives false.
 */
internal val Layout.shouldUseRoundedCorners: Boolean
    get() = cornerRadius != null && cornerRadius > 0 && borderThickness != null && borderThickness > 0

internal val Layout.typography: TextTypography?
    get() = TextTypography.fromLayoutOrNull(this)

internal val Layout.borderStyle: BorderStyle?
    get() = BorderStyle.fromLayoutOrNull(this)

/**
 * Both sides must be dp, else null; each dp value is converted and rounded to whole pixels.
 */
internal val Layout.size: Size?
    get() {
        val width = width?.takeIf { it.type == SizeType.DP }
        val height = height?.takeIf { it.type == SizeType.DP }
        return if (width != null && height != null) {
            val widthPx = NumberUtils.dpToPx(width.value).roundToInt()
            val heightPx = NumberUtils.dpToPx(height.value).roundToInt()
            Size(widthPx, heightPx)
        } else {
            null
        }
    }
