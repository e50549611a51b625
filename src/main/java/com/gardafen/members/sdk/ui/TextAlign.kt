/*
 * Maps the strings "left", "center" and "right" to constants. fromValue matches exactly and is
 * case-sensitive, returning null for anything else.
 */
package com.gardafen.members.sdk.ui

enum class TextAlign(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String): TextAlign? {
            for (textAlign in entries) {
                if (textAlign.value == value) return textAlign
            }
            return null
        }
    }
}
