/*
 * Maps background style names such as "dialog-base-v1" or "drop-shadow" to enum constants.
 * fromValue scans the constants in order and returns the first whose value equals the string
 * exactly. When none matches, it returns null.
 */
package com.gardafen.members.sdk.ui

/**
 * The BackgroundStyle enum, the types of backgrounds supported from the API
 *
 * @suppress
 */
enum class BackgroundStyle(val value: String) {
    DIALOG_STICKERSHEET("dialog-stickersheet"),
    DIALOG_BASE_V1("dialog-base-v1"),
    DASHED_BORDER("dashed-border"),
    DASHED_LINE_VERTICAL("dashed-line-vertical"),
    DASHED_LINE_HORIZONTAL("dashed-line-horizontal"),
    DROP_SHADOW("drop-shadow");

    companion object {
        @JvmStatic
        fun fromValue(value: String): BackgroundStyle? {
            BackgroundStyle.values().forEach {
                if (it.value == value) return it
            }

            return null
        }
    }
}
