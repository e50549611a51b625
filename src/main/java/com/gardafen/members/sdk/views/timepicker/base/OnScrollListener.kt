/*
 * Declares the callback a wheel uses to report changes in scroll state, with Int constants for the
 * idle, touch-scroll and fling states.
 */
package com.gardafen.members.sdk.views.timepicker.base

/**
 * Interface for listening to scroll state changes of the wheel.
 */
interface OnScrollListener {
    /**
     * Called when the scroll state of the view changes.
     */
    fun onScrollStateChange(view: BaseWheel?, scrollState: Int)

    /**
     * The states are plain Int values 0, 1 and 2, so listeners compare scrollState against these
     * constants.
     */
    companion object {
        /**
         * The view is not scrolling.
         */
        const val SCROLL_STATE_IDLE = 0

        /**
         * The user is scrolling using touch, and his finger is still on the screen.
         */
        const val SCROLL_STATE_TOUCH_SCROLL = 1

        /**
         * The user had previously been scrolling using touch and performed a fling.
         */
        const val SCROLL_STATE_FLING = 2
    }
}
