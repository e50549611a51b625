/*
 * Runs timeoutListener on the main thread once timeout milliseconds have passed since the last
 * startWatcher call, unless cancelWatcher is called first.
 */
package com.gardafen.members.sdk.utils

import android.os.Handler
import android.os.Looper

/**
 * This class should perform a timer operation
 */
internal class TimeOutWatcher(private val timeout: Long) {

    /**
     * The handler belongs to this watcher only, so clearing all its callbacks affects no other
     * code.
     */
    private val handler = Handler(Looper.getMainLooper())
    var timeoutListener: Runnable? = null

    fun startWatcher() {
        // Cancelling first means a restart resets the delay instead of adding a second pending
        // run.
        cancelWatcher()
        // With a null listener, nothing is posted, but any earlier pending run is still cancelled.
        timeoutListener?.let {
            handler.postDelayed(it, timeout)
        }
    }

    fun cancelWatcher() {
        handler.removeCallbacksAndMessages(null)
    }
}
