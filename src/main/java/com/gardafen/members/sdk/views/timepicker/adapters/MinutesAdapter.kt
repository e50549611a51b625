/*
 * Maps wheel positions to minute labels and wraps positions below 0, and from 60 to 69, back into
 * the minute range.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

class MinutesAdapter : BaseWheelAdapter() {
    override fun getValue(position: Int): String {
        // For example, 7 gives 07, -1 gives 59 and 65 gives 05. Positions 70 and above print as
        // the raw number.
        return when (position) {
            in 0..9 -> "0$position"
            in Int.MIN_VALUE..-1 -> (position + 60).toString()
            in 60..69 -> "0${position - 60}"
            else -> position.toString()
        }
    }

    override fun getPosition(value: String): Int {
        return value.toInt()
    }

    override fun getTextWithMaximumLength(): String {
        return "00"
    }
}
