/*
 * Maps five vertical anchor strings, from "above" to "below", to constants. fromValue needs an
 * exact match and returns null otherwise.
 */
package com.gardafen.members.sdk.ui

enum class AnchorYAlign(val value: String) {
    ABOVE("above"), TOP("top"), CENTER("center"), BOTTOM("bottom"), BELOW("below");

    companion object {
        @JvmStatic
        fun fromValue(value: String): AnchorYAlign? {
            AnchorYAlign.values().forEach {
                if (it.value == value) return it
            }

            return null
        }
    }
}
