/*
 * Keeps one stored timestamp of the last screen download and answers whether a given interval has
 * passed since then. Every read, write and clock lookup goes through the replaceable prefProvider,
 * and both download operations share this single timestamp.
 */
package com.gardafen.members.sdk.startup.background

import com.gardafen.members.sdk.GardafenSdkPreferences
import kotlin.jvm.JvmStatic
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Used to track when a background download has occurred, in order to not make requests too often.
 */
object DownloadFrequency {
    /**
     * -1 marks that no download has been recorded, which makes check return true at once.
     */
    const val DEFAULT_VALUE: Long = -1

    /**
     * Used to override how preferences are retrieved and stored. In addition allows
     * mocking the current time.
     */
    var prefProvider: PreferenceProvider = object : PreferenceProvider {
        override fun getPref(defaultValue: Long): Long =
            GardafenSdkPreferences.instance.lastScreenLoggedInRetrievalTimestamp

        override fun setPref(value: Long) {
            GardafenSdkPreferences.instance.lastScreenLoggedInRetrievalTimestamp  = value
        }

        override fun currentTimeMillis(): Long = System.currentTimeMillis()
    }

    fun check(frequency: Duration): Boolean {
        val lastDownloadTimestamp = prefProvider.getPref(DEFAULT_VALUE)
        // Example: 30 minutes is 1,800,000 ms; with last at 1,000,000 and now at 2,000,000 the gap
        // is 1,000,000 ms, so this returns false until the gap reaches 1,800,000.
        return lastDownloadTimestamp == DEFAULT_VALUE ||
            prefProvider.currentTimeMillis() - lastDownloadTimestamp >= frequency.inWholeMilliseconds
    }

    @JvmStatic
    fun check(interval: Int, unit: DurationUnit) =
        check(interval.toDuration(unit))

    @JvmStatic
    fun record() {
        // Stores the provider's current time, which is what check later compares against.
        prefProvider.setPref(prefProvider.currentTimeMillis())
    }

    /**
     * Resets the frequency check to the default value, enabling an immediate background
     * download.
     */
    @JvmStatic
    fun reset() {
        prefProvider.setPref(DEFAULT_VALUE)
    }

    interface PreferenceProvider {
        fun getPref(defaultValue: Long): Long
        fun setPref(value: Long)
        fun currentTimeMillis(): Long
    }
}
