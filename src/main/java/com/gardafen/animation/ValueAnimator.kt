/*
 * Cancels a ValueAnimator only when it is non-null and currently running.
 */
package com.gardafen.animation

import android.animation.ValueAnimator

fun ValueAnimator?.cancelIfRunning() {
    if (this?.isRunning == true) {
        cancel()
    }
}
