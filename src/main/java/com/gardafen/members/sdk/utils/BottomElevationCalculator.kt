package com.gardafen.members.sdk.utils

import android.util.SparseArray
import androidx.core.util.valueIterator

class BottomElevationCalculator(
    private val elevationCallback: ElevationCallback
): ConnectedViewCallback {
    /**
     * Height per view id; the panel is lifted by the tallest visible view.
     */
    private val elevations: SparseArray<Float> = SparseArray()

    /**
     * Updates the bottom elevation with the given view.
     *
     * @param id Unique identifier of the view.
     * @param viewHeight Height of the view.
     * @param duration Total duration till the elevated view is at its final position.
     */
    override fun onShowView(
        id: Int,
        viewHeight: Float,
        duration: Long?
    ) {
        elevations.put(id, viewHeight)

        // Example: heights 40 and 60 move the target by -60; with no views left it moves back to
        // 0.
        val elevation: Float = elevations.valueIterator()
            .asSequence()
            .maxByOrNull { it } ?: 0f
        elevationCallback.moveView(-elevation, duration)
    }

    override fun onHideView(
        id: Int,
        duration: Long?
    ) {
        elevations.remove(id)

        val elevation: Float = elevations.valueIterator()
            .asSequence()
            .maxByOrNull { it } ?: 0f
        // The hide duration is passed on so the move stays in step with the hide animation.
        elevationCallback.moveView(-elevation, duration)
    }

    interface ElevationCallback {
        fun moveView(height: Float, duration: Long? = null)
    }
}
