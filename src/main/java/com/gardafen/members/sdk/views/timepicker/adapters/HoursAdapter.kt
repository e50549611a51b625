/*
 * Maps wheel positions to 12-hour labels and wraps them, so the wheel can scroll past either end.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

class HoursAdapter : BaseWheelAdapter() {
    override fun getValue(position: Int): String {
        // Positions -4..-1 give 9..12, and 0..15 give 1..12 and then 1..4. For example, 13 yields
        // 13 % 12 + 1 = 2.
        return when (position) {
            in -4..-1 -> (position + 13).toString()
            in 0..15 -> (position % 12 + 1).toString()
            else -> ""
        }
    }

    override fun getPosition(value: String): Int {
        return value.toInt() - 1
    }

    override fun getTextWithMaximumLength(): String {
        return "12"
    }
}
