/*
 * Holds a size parsed from a layout string and formats it back. "content" and "parent" become
 * their kinds, a value ending in % becomes a percent, and any other text is read as a whole number
 * of dp.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.Misc

class Size(val type: SizeType, val value: Float = 0f) {
    fun stringValue(): String {
        return when (type) {
            SizeType.DP -> {
                // Truncates toward zero, e.g. 12.9 gives "12".
                value.toInt().toString()
            }

            // Prints the float as it is, so 50 gives "50.0%", which fromValue reads back as 50.
            SizeType.PERCENT -> {
                "${value}%"
            }

            SizeType.PARENT -> {
                "parent"
            }

            SizeType.CONTENT -> {
                "content"
            }
        }
    }

    companion object {
        @JvmStatic
        fun fromValue(
            value: String
        ): Size? {
            return if (value == "content") {
                Size(
                    SizeType.CONTENT
                )
            } else if (value == "parent") {
                Size(
                    SizeType.PARENT
                )
            } else if (value.endsWith("%")) {
                // Removes every % sign, not just the last one; an unparseable number gives null.
                Misc.parseFloat(
                    value.replace("%", "")
                )?.let {
                    Size(
                        SizeType.PERCENT,
                        it
                    )
                }
            } else {
                val parse = Misc.parseInt(value)
                // -1 is taken as failure, so the input "-1" also gives null.
                if (parse != -1) {
                    Size(
                        SizeType.DP,
                        parse.toFloat()
                    )
                } else {
                    null
                }
            }
        }
    }
}
