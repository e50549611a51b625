package com.gardafen.members.sdk.utils

/**
 * Represents a connected View callback, which enables the tracking of View states.
 */
interface ConnectedViewCallback {

    /**
     * Calls back when the view has been shown.
     *
     * @param id Unique identifier of the view.
     * @param viewHeight Height of the view.
     * @param duration Total duration till the elevated view is at its final position.
     */
    fun onShowView(
        id: Int,
        viewHeight: Float,
        duration: Long? = null
    )

    /**
     * Calls back when the view has been hidden.
     *
     * @param id Unique identifier of the view.
     * @param duration Total duration till the elevated view is at its final position.
     */
    fun onHideView(
        id: Int,
        duration: Long? = null
    )
}
