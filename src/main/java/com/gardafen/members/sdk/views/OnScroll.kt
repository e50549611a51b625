package com.gardafen.members.sdk.views

/**
 * Receives the arrow taps of a page indicator; direction 1 is the left arrow, 0 the right one.
 */
interface OnScroll {
    fun onScroll(direction: Int)
}
