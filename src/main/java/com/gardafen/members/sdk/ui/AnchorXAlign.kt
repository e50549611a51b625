/*
 * Maps five horizontal anchor strings, from "leftward" to "rightward", to constants. fromValue
 * needs an exact match and returns null otherwise.
 */
package com.gardafen.members.sdk.ui

enum class AnchorXAlign(val value: String) {
    LEFTWARD("leftward"), LEFT("left"), CENTER("center"), RIGHT("right"), RIGHTWARD("rightward");

    companion object {
        @JvmStatic
        fun fromValue(value: String): AnchorXAlign? {
            AnchorXAlign.values().forEach {
                if (it.value == value) return it
            }

            return null
        }
    }
}
