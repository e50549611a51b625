/*
 * Maps "left", "center" and "right" to horizontal parent alignments. fromValue returns null for
 * any other or differently cased string.
 */
package com.gardafen.members.sdk.ui

enum class AlignXParent(val value: String) {
    LEFT("left"), CENTER("center"), RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String): AlignXParent? {
            AlignXParent.values().forEach {
                if (it.value == value) return it
            }

            return null
        }
    }
}
