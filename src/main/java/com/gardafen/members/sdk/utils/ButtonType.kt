/*
 * The kinds of button that getButtonType tells apart by colour and border.
 */
package com.gardafen.members.sdk.utils

enum class ButtonType {
    PRIMARY,
    SECONDARY,
    OTHER
}
