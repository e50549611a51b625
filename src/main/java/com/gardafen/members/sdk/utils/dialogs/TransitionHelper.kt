package com.gardafen.members.sdk.utils.dialogs

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.animation.doOnEnd
import com.gardafen.members.sdk.data.TDDialog
import java.util.Locale
import kotlin.math.abs

/**
 * Manages the transitions between the current layout and the incoming dialog-update
 *
 * It uses the update-transition-type that is provided by the upcoming dialog-data.
 *
 * It utilizes [ValueAnimatorWrapper] for frame synchronized view updates.
 *
 * Valid transitions:
 *
 * - slide
 * - fade
 *
 * Any other value just replaces the old layout without animation.
 *
 * @param dialog the container holding the layouts
 *
 */
class TransitionHelper(val dialog: ViewGroup) {

  /**
   * Starts the view transitions if any is set within the [TDDialog].
   * If no known transition is set the old layout is simply removed from the dialog.
   *
   * @param oldLayout the current layout
   * @param newLayout the next layout
   * @param dialogData the dialog data
   * @return the used animator in a [ValueAnimatorWrapper] or null if no known transition is set
   */
  fun transition(
    oldLayout: View,
    newLayout: View,
    dialogData: TDDialog
  ) = when (dialogData.transition.lowercase(Locale.ROOT)) {
    "slide" -> ValueAnimatorWrapper.triggerOnLayout(newLayout) {
      setShared(it, dialogData)
      // Animates from the new layout's width down to 0, so the new layout enters from the right
      // while the old one moves left by the same distance; with a width of 400, a value of 100
      // puts the old layout at -300.
      it.setFloatValues(newLayout.width.toFloat(), 0f)
      it.interpolator = AccelerateDecelerateInterpolator()
      it.onUpdate { value, _ ->
        oldLayout.translationX = -(newLayout.width - value)
        newLayout.translationX = value
      }
      it.doOnEnd {
        // The old layout stays in the container until the animation ends, so both layouts are
        // visible while the slide runs.
        dialog.removeView(oldLayout)
      }
    }
    "fade" -> ValueAnimatorWrapper.triggerOnLayout(newLayout) {
      setShared(it, dialogData)
      // The range -1..1 runs in two halves. Below 0 the old layout fades from alpha 1 to 0; above
      // 0 the new layout fades from 0 to 1. At the midpoint both are invisible.
      it.setFloatValues(-1f, 1f)
      it.interpolator = LinearInterpolator()
      it.onUpdate { value, _ ->
        oldLayout.alpha = abs(value.coerceAtMost(0f))
        newLayout.alpha = value.coerceAtLeast(0f)
      }
      it.doOnEnd {
        dialog.removeView(oldLayout)
      }
    }
    else -> {
      // no transition set! So we assume to just remove old layout
      dialog.removeView(oldLayout)
      // Null here means no animator was created; the old layout has already been removed.
      null
    }
  }

  private fun setShared(animator: ValueAnimatorWrapper, dialogData: TDDialog) {
    // A duration of zero or less keeps the default of 200 ms.
    if (dialogData.duration > 0L) {
      animator.duration = dialogData.duration
    }
  }
}
