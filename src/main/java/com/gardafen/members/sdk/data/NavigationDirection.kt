package com.gardafen.members.sdk.data

/**
 * The way a paged list moves when one of its pagination buttons is pressed.
 */
enum class NavigationDirection {
    FORWARD,
    BACKWARD
}
