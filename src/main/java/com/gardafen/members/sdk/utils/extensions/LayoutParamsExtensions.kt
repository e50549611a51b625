/*
 * Applies a Padding of dp values as margins, converting each side to whole pixels in left, top,
 * right, bottom order.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.ViewGroup
import com.gardafen.members.sdk.views.Padding
import com.gardafen.ui.NumberUtils

internal fun ViewGroup.MarginLayoutParams.setMargins(padding: Padding) =
    setMargins(
        NumberUtils.dpFloatToPxInt(padding.left),
        NumberUtils.dpFloatToPxInt(padding.top),
        NumberUtils.dpFloatToPxInt(padding.right),
        NumberUtils.dpFloatToPxInt(padding.bottom)
    )
