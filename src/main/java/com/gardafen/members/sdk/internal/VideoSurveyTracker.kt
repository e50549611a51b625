/*
 * Measures how long at least one other user has been connected and reports whether that total
 * reaches two minutes. userConnected and userDisconnected keep a count of other users. The first
 * connect starts a timer, and the last disconnect adds the running span to the total and stops the
 * timer. surveyCriteriaMet first folds any running span into the total, then compares.
 */
package com.gardafen.members.sdk.internal

import com.gardafen.members.sdk.utils.Logger

import java.util.concurrent.TimeUnit

internal class VideoSurveyTracker {
    private var otherUsers = 0
    private var oldestValidTime: Long = 0
    private var accruedTime: Long = 0

    fun userConnected() {
        otherUsers++

        Logger.TDLogD(this, "User connected, current count is $otherUsers")

        when {
            otherUsers == 1 -> oldestValidTime = System.currentTimeMillis()
        }
    }

    fun userDisconnected() {
        otherUsers--

        Logger.TDLogD(this, "User disconnected, current count is $otherUsers")

        when {
            otherUsers == 0 -> {
                countTime()
                oldestValidTime = 0
            }
        }
    }

    fun surveyCriteriaMet(): Boolean {
        countTime()

        // toMinutes truncates, so 119999 ms gives 1 and fails, while 120000 ms gives 2 and passes.
        return TimeUnit.MILLISECONDS.toMinutes(accruedTime) >= 2
    }

    private fun countTime() {
        when {
            oldestValidTime > 0 -> {
                val currentTime = System.currentTimeMillis()
                accruedTime += currentTime - oldestValidTime

                // Moving the start to now keeps later calls from adding the same span twice.
                oldestValidTime = currentTime

                Logger.TDLogD(this, "Time counted, current accrued time (seconds): " +
                        "${TimeUnit.MILLISECONDS.toSeconds(accruedTime)}")
            }
        }
    }
}
