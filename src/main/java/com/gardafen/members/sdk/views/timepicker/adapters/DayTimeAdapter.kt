/*
 * Maps wheel positions 0 and 1 to the labels AM and PM and back, which gives a two-item meridiem
 * column.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

class DayTimeAdapter : BaseWheelAdapter() {
    override fun getValue(position: Int): String {
        return when (position) {
            0 -> "AM"
            1 -> "PM"
            else -> ""
        }
    }

    override fun getPosition(value: String): Int {
        return if (value == "AM") {
            0
        } else if (value == "PM") {
            1
        } else {
            // Any other value falls back to position 0, the AM slot.
            0
        }
    }

    override fun getTextWithMaximumLength(): String {
        return "AM"
    }
}
