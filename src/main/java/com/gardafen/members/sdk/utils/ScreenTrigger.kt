/*
 * Maps screen lifecycle triggers to the string keys used for them.
 */
package com.gardafen.members.sdk.utils

internal enum class ScreenTrigger(val key: String) {
    DISPLAY("display"),
    DISMISS("dismiss")
}
