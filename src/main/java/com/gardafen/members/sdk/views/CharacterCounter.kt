/*
 * Text view that shows a character count against optional minimum and maximum lengths, in small
 * body type.
 */
package com.gardafen.members.sdk.views

import android.content.Context

import androidx.appcompat.widget.AppCompatTextView

import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.extensions.setTypography

class CharacterCounter(
    context: Context,
    private val minLength: Int? = null,
    private val maxLength: Int?
) : AppCompatTextView(context) {

    /**
     * Callers pass the current length: current 3 with max 200 shows "3/200", and with neither
     * limit the text is empty.
     */
    fun updateCount(current: Int = 0) {
        text = when {
            // [1/200]
            minLength == null &&  maxLength != null -> "$current/$maxLength"
            // [2/5 min]
            maxLength == null && minLength != null -> "$current/$minLength min"
            // [20 characters (25 min | 200 max)]
            minLength != null && maxLength != null -> "$current characters ($minLength min | $maxLength max)"
            // []
            else -> ""
        }
    }

    /**
     * Shows a zero count right away, before any input.
     */
    init {
        updateCount()
        setFont()
    }

    fun setFont() {
        setTypography(Typography.Body.SMALL)
        // A fixed color constant, not taken from the palette.
        setTextColor(0xFF565757.toInt())
    }
}
