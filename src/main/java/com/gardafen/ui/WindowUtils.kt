/*
 * Toggles keep-screen-on and immersive full-screen modes on one activity's window. Leaving full
 * screen restores the system UI flags read when the object was built.
 */
package com.gardafen.ui

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * Class that allow to perform actions on system UI.
 */
class WindowUtils(private val activity: Activity) {
    /**
     * Captured once at construction, so setFullScreen(false) restores the flags in effect then,
     * not any that other code sets later.
     */
    private val defaultSystemUiFlag =
        activity.window.decorView.systemUiVisibility

    fun setFlagKeepScreenOn(keepOn: Boolean) {
        val window = activity.window
        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun setFullScreen(isFullScreen: Boolean) {
        val window = activity.window
        // The flags are assigned rather than combined, so they replace every earlier visibility
        // bit.
        window.decorView.systemUiVisibility = if (isFullScreen) {
            @Suppress("DEPRECATION")
            (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
            defaultSystemUiFlag
        }
    }
}
