/*
 * Rounded NumberUtils.dpToPx of a DP Size's value; null for any other size type.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.ui.Size
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

val Size.px: Int?
    get() = if (type == SizeType.DP) NumberUtils.dpToPx(value).roundToInt() else null
