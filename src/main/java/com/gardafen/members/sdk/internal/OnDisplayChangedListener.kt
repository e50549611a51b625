package com.gardafen.members.sdk.internal

import android.hardware.display.DisplayManager

/**
 * Display listener that ignores added and removed displays by default, so implementers
 * only need to handle display changes.
 */
internal interface OnDisplayChangedListener : DisplayManager.DisplayListener {
    /** Called whenever a new display is added. */
    override fun onDisplayAdded(displayId: Int) {
        // No-op
    }

    /** Called whenever an existing display is removed. */
    override fun onDisplayRemoved(displayId: Int) {
        // No-op
    }
}
