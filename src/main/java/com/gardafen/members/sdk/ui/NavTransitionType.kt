/*
 * How the bottom bar moves when its state is set; sliding vertically is the default.
 */
package com.gardafen.members.sdk.ui

internal enum class NavTransitionType {
    SLIDE_VERTICAL
}
