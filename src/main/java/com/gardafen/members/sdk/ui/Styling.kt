/*
 * Groups fixed styling constants. Dimen radii are converted from 8 dp to pixels once, when Dimen
 * is first loaded, and @JvmField exposes them to Java as plain static fields.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.ui.NumberUtils

internal object Styling {

    object Dimen {
        @JvmField
        val CTA_BORDER_RADIUS = NumberUtils.dpToPx(8.0f)
        @JvmField
        val INPUT_FIELD_BORDER_RADIUS = NumberUtils.dpToPx(8.0f)
    }

    object TintableRadioButton {
        const val CHECK_SIZE = 24.0f
        const val BORDER_RADIUS = 4.0f
        const val BORDER_THICKNESS = 1.0f
    }

    object TintableCheckBox {
        const val CHECK_SIZE = 24.0f
        const val BORDER_RADIUS = 4.0f
        const val BORDER_THICKNESS = 1.0f
    }
}
