/*
 * Maps "top", "center" and "bottom" to vertical parent alignments. fromValue returns null for any
 * other or differently cased string.
 */
package com.gardafen.members.sdk.ui

enum class AlignYParent(val value: String) {
    TOP("top"), CENTER("center"), BOTTOM("bottom");

    companion object {
        @JvmStatic
        fun fromValue(value: String): AlignYParent? {
            AlignYParent.values().forEach {
                if (it.value == value) return it
            }

            return null
        }
    }
}
