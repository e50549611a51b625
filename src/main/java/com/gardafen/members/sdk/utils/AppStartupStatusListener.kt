package com.gardafen.members.sdk.utils

/**
 * Represents a callback listener for [BackgroundDownloader.AppStartupStatus] changes.
 */
fun interface AppStartupStatusListener {
    /**
     * Called with each new startup status.
     */
    fun onChanged(status: BackgroundDownloader.AppStartupStatus)
}
