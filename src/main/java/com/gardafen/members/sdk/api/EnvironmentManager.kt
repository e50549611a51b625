/*
 * Switches the API server at runtime, and acts only when the server differs from the current base
 * URL. It stores the new URL both in memory and in preferences, clears the tracker, and resets
 * both screen retrieval timestamps to -1. It marks the background downloader not ready, then shows
 * the blocking screen, cancels the last request and starts the background downloads again.
 */
package com.gardafen.members.sdk.api

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.utils.BackgroundDownloader
import kotlin.jvm.JvmStatic

object EnvironmentManager {

    @JvmStatic
    fun switchEnvironment(activity: MainActivity, server: String) {
        if (server != GardafenAPI.tasBaseUrl) {
            GardafenAPI.tasBaseUrl = server
            GardafenSdkPreferences.getInstance().serverUrl = server
            ApiInstance.piwikTracker = null
            GardafenSdkPreferences.getInstance().lastScreenRetrievalTimestamp = -1L
            GardafenSdkPreferences.getInstance().lastScreenLoggedInRetrievalTimestamp = -1L

            ApiInstance.backgroundDownloader?.setAppStartupStatus(BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_NOT_READY)

            activity.showBlockingScreen()
            activity.cancelHudTask()
            activity.backgroundDownloadTasks()
        }
    }
}
