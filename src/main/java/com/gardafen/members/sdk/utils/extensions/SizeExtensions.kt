/*
 * Converts a dp Size to whole pixels; any other size type gives null.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.ui.Size
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.ui.NumberUtils

internal fun Size.pxValueOrNull() = if (type == SizeType.DP) NumberUtils.dpFloatToPxInt(value) else null
