package com.gardafen.members.sdk.utils.dialogs

import android.animation.ValueAnimator
import android.view.View
import androidx.core.animation.doOnEnd
import com.gardafen.members.sdk.ApiInstance

/**
 * A [ValueAnimator] with a default duration and helpers for per-frame updates and layout-triggered starts
 */
class ValueAnimatorWrapper : ValueAnimator() {
  init {
    duration = DEFAULT_DURATION
  }

  /**
   * Adds a higher order function which triggers on each frame of the animation.
   *
   * @param action the closure receiving the animated value and the animated fraction
   */
  fun onUpdate(action: (Float, Float) -> Unit) {
    // The cast assumes float values were set; other value types would fail the cast.
    addUpdateListener {
      action(it.animatedValue as Float, it.animatedFraction)
    }
  }

  /**
   * Starts the animation while disabling touch events while running
   *
   */
  fun safeStart() {
    // Touch input stays disabled until the animation ends. If the animation never starts or never
    // ends, input is not re-enabled.
    ApiInstance.userInteractionEnabled = false
    doOnEnd {
      ApiInstance.userInteractionEnabled = true
    }
    start()
  }

  companion object {

    const val DEFAULT_DURATION = 200L

    /**
     * Listens once for a layout change on the given [View],
     * then applies the config to the [ValueAnimatorWrapper] and starts it.
     *
     * @param view the view to listen on layout events on
     * @param config the config including the algorithm of a single frame
     * @return the [ValueAnimatorWrapper]
     */
    fun triggerOnLayout(
      view: View,
      config: (ValueAnimatorWrapper) -> Unit
    ) = ValueAnimatorWrapper().also {
      // The animation waits for the next layout pass so that the view's width is known; before
      // layout the width can still be 0, which would give the slide no distance.
      view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          v: View?,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int
        ) {
          // The listener removes itself first, so later layouts cannot configure or start the
          // animator a second time.
          view.removeOnLayoutChangeListener(this)
          config(it)
          it.safeStart()
        }
      })
    }
  }
}
