/*
 * Draws a rounded-rectangle background whose fill colour, stroke colour, stroke width and corner
 * radius animate between ViewState values registered per State. onStateChange turns the Android
 * state set into a State. The first known state snaps straight to its values; later ones start a
 * ValueAnimator whose update listener interpolates currentViewState in place, redraws, and reports
 * the fraction to an optional listener. A press released sooner than the animation length is held
 * back: the animator's end or cancel callback then switches to DEFAULT and runs a second
 * animation, so the press stays visible.
 */
package com.gardafen.members.sdk.utils

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.StateListDrawable

import com.gardafen.members.sdk.R

class AnimationViewStateListDrawable : StateListDrawable() {

    companion object {
        /**
         * Used both as the animator's length in milliseconds and as the threshold for a quick
         * release.
         */
        const val ANIMATION_DURATION = 300L
    }

    enum class State {
        DEFAULT,
        PRESSED,
        FOCUSED,
        ERROR,
        SELECTED,
        DISABLED
    }

    /**
     * Fields are mutable because currentViewState is interpolated in place on every animation
     * frame.
     */
    data class ViewState @JvmOverloads constructor(
        var backgroundColor: Int = 0,
        var strokeColor: Int = 0,
        var strokeWidth: Float = 0f,
        var cornerRadius: Float = 0f,
    )

    interface OnAnimationUpdateListener {
        /**
         * Receives a fraction of 1f when the first state snaps without animating.
         */
        fun onUpdate(state: State, fraction: Float)
    }

    private var pressedTime: Long = 0L
    /**
     * Set only when the state goes from PRESSED to DEFAULT within ANIMATION_DURATION of the press.
     */
    private var shouldShowPressedAnimation = false

    private var animFromViewState: ViewState? = null
    private var animToViewState: ViewState? = null
    /**
     * Holds a copy of the first registered ViewState, so in-place interpolation never alters the
     * entries in viewStates. It stays null, and nothing is drawn, until a state with a registered
     * ViewState arrives.
     */
    private var currentViewState: ViewState? = null
    private var currentState: State? = null

    private val rect = RectF()
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * A state with no entry here still becomes currentState but leaves the drawing unchanged.
     */
    private val viewStates = mutableMapOf<State, ViewState>()
    private val argbEvaluator = ArgbEvaluator()
    private val valueAnimator = ValueAnimator.ofFloat(0f, 1f)

    private var onAnimationUpdateListener: OnAnimationUpdateListener? = null

    override fun onStateChange(stateSet: IntArray): Boolean {
        if (stateSet.isEmpty()) return false
        val newState = stateSet.getState()

        if (currentState == newState) return false

        if (newState == State.PRESSED) pressedTime = System.currentTimeMillis()
        // For example, a press at t=1000 and a release at t=1200 gives 200 < 300, so the flag is
        // set; a release at t=1400 gives 400, so it is cleared.
        shouldShowPressedAnimation =
            if (newState == State.DEFAULT && currentState == State.PRESSED) {
                System.currentTimeMillis() - pressedTime < ANIMATION_DURATION
            } else {
                false
            }

        // Returning before currentState is updated keeps it PRESSED, so the running press
        // animation finishes first; animatorListener then performs the move to DEFAULT.
        if (shouldShowPressedAnimation) return false
        currentState = newState

        val viewState = viewStates[newState] ?: return false
        if (currentViewState != null) {
            animToViewState = viewState
            startAnimation()
        } else {
            onAnimationUpdateListener?.onUpdate(newState, 1f)
            currentViewState = viewState.copy()
            invalidateSelf()
        }

        return false
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Recomputes the inset rectangle for new bounds, using a zero stroke before any state has
        // been applied.
        invalidateBounds(currentViewState?.strokeWidth ?: 0f)
    }

    override fun draw(canvas: Canvas) {
        val viewState = currentViewState ?: return
        invalidatePaintForState(viewState)
        canvas.drawRoundRect(
            rect,
            viewState.cornerRadius,
            viewState.cornerRadius,
            bgPaint,
        )
        // The stroke is skipped when either its width or its colour is 0, so a Color.TRANSPARENT
        // border is never drawn.
        if (viewState.strokeWidth != 0f && viewState.strokeColor != 0) {
            canvas.drawRoundRect(
                rect,
                viewState.cornerRadius,
                viewState.cornerRadius,
                strokePaint,
            )
        }
    }

    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            animFromViewState = currentViewState?.copy()
        }

        override fun onAnimationEnd(animation: Animator) {
            // Runs the deferred release: it makes DEFAULT the target and restarts the animator.
            // Clearing the flag first means the follow-up runs only once, even when a cancel is
            // followed by an end callback.
            if (shouldShowPressedAnimation) {
                shouldShowPressedAnimation = false
                updateCurrentState()
                valueAnimator.start()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            if (shouldShowPressedAnimation) {
                shouldShowPressedAnimation = false
                updateCurrentState()
                valueAnimator.start()
            }
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    private val updateListener = ValueAnimator.AnimatorUpdateListener {
        // The animator runs from 0f to 1f, so the animated value is the interpolation fraction
        // itself.
        val fraction = it.animatedValue as Float
        updateCurrentColorState(fraction)
        invalidateSelf()
        currentState?.let { state ->
            onAnimationUpdateListener?.onUpdate(state, fraction)
        }
    }

    // Listeners are attached once both have been created
    init {
        valueAnimator.duration = ANIMATION_DURATION
        valueAnimator.addListener(animatorListener)
        valueAnimator.addUpdateListener(updateListener)
    }

    /**
     * Replaces any ViewState already registered for that state. Register states before state
     * changes arrive, because a state without an entry is not drawn.
     */
    fun addColorState(state: State, viewState: ViewState) {
        viewStates[state] = viewState
    }

    fun setOnAnimationUpdateListener(onAnimationUpdateListener: OnAnimationUpdateListener) {
        this.onAnimationUpdateListener = onAnimationUpdateListener
    }

    /**
     * States are checked in priority order. A set with enabled, pressed and focused gives PRESSED.
     * A set without state_enabled gives DISABLED, even if it contains pressed.
     */
    private fun IntArray.getState(): State = let {
        val isEnabled = it.contains(android.R.attr.state_enabled) || it.isEmpty()
        when {
            isEnabled && it.contains(android.R.attr.state_pressed) -> State.PRESSED
            isEnabled && it.contains(android.R.attr.state_focused) -> State.FOCUSED
            isEnabled && it.contains(R.attr.pulse_state_error) -> State.ERROR
            isEnabled && it.contains(android.R.attr.state_selected) -> State.SELECTED
            !isEnabled -> State.DISABLED
            else -> State.DEFAULT
        }
    }

    /**
     * Insets the rectangle by half the stroke width because a stroke is centred on its path. A 2px
     * stroke, for example, moves each edge in by 1px, so the whole stroke stays inside the bounds.
     */
    private fun invalidateBounds(strokeWidth: Float) {
        val offset = strokeWidth / 2f
        rect.set(
            offset,
            offset,
            bounds.right - offset,
            bounds.bottom - offset,
        )
    }

    private fun invalidatePaintForState(viewState: ViewState) {
        bgPaint.color = viewState.backgroundColor
        strokePaint.color = viewState.strokeColor
        strokePaint.strokeWidth = viewState.strokeWidth
    }

    /**
     * Does nothing until currentViewState and both animation endpoints exist. It also recomputes
     * the rectangle, because the stroke width may change during the animation.
     */
    private fun updateCurrentColorState(fraction: Float) {
        val current = currentViewState ?: return
        val from = animFromViewState ?: return
        val to = animToViewState ?: return
        current.backgroundColor = getColorFractionValue(
            fraction,
            from.backgroundColor,
            to.backgroundColor,
        )
        current.strokeColor = getColorFractionValue(
            fraction,
            from.strokeColor,
            to.strokeColor,
        )
        current.strokeWidth = getFractionValue(
            fraction,
            from.strokeWidth,
            to.strokeWidth,
        )
        current.cornerRadius = getFractionValue(
            fraction,
            from.cornerRadius,
            to.cornerRadius,
        )
        invalidateBounds(current.strokeWidth)
    }

    private fun startAnimation() {
        // Cancelling first makes a new state restart the animation at fraction 0 rather than
        // continue the previous run.
        if (valueAnimator.isRunning) valueAnimator.cancel()
        valueAnimator.start()
    }

    private fun updateCurrentState(state: State = State.DEFAULT) {
        currentState = state
        // Sets the target to null if the state has no registered ViewState, which makes
        // updateCurrentColorState return early.
        animToViewState = viewStates[state]
    }

    private fun getColorFractionValue(fraction: Float, from: Int, to: Int): Int {
        if (from == to) return from
        // ArgbEvaluator interpolates each channel, including alpha, separately.
        return argbEvaluator.evaluate(fraction, from, to) as Int
    }

    private fun getFractionValue(fraction: Float, from: Float, to: Float): Float {
        if (from == to) return from
        // Linear interpolation; for example, from 0 to 4 at fraction 0.25 gives 1.
        return from + fraction * (to - from)
    }
}
