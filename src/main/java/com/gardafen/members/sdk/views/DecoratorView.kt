/*
 * Draws a centered row of five pulsing dots, built from a Field configuration. The constructor
 * sizes the view, picks the decoration type, starts an endless ValueAnimator and sets the paint
 * color. Each animator tick stores the phase and invalidates, and onDraw turns that phase into
 * each dot's alpha and radius. Visibility changes start or cancel the same animator.
 */
package com.gardafen.members.sdk.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.pxValueOrNull
import com.gardafen.members.sdk.utils.parseDecorationType
import com.gardafen.ui.NumberUtils
import kotlin.math.PI
import kotlin.math.sin

internal class DecoratorView(context: Context, private val field: Field) : View(context),
    FieldValueHandler {

    companion object {

        /**
         * Type of decorator view
         */
        internal const val TYPE = "decoratorView"

        /**
         * Creates decorator view
         *
         * @param context context in which the view is created
         * @param root view to which DecoratorView will be added
         * @param field Field object on which JSON configuration for this view is based
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean =
            UIFactory.Helpers.addFieldWithParams(context, root, position, DecoratorView(context, field), field).also {
                // Runs after the view has been added to root, so the field's layout parameters
                // apply to an attached view; the add call's result is what create returns.
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }

        private const val DOT_COUNT = 5
        private const val DOT_MIN_ALPHA = 100
        private const val DOT_VARIABLE_ALPHA = 155
        private const val DOT_ANIMATION_DURATION = 1000L
    }

    internal enum class DecorationType(val value: String) {
        ANIMATED_DOTS("animatedDots")
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val decorationType: DecorationType
    private var heightPx: Int = 0
    private var phase = 0f
    private lateinit var animator: Animator

    init {
        // Runs first because it sets heightPx, which drives every dot size and position.
        configureLayout()
        // A missing or unrecognised decoration type falls back to ANIMATED_DOTS.
        decorationType = DecorationType.values().firstOrNull { it ->
            it.value == parseDecorationType(field)
        }
            ?: DecorationType.ANIMATED_DOTS
        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> setDotsAnimation()
        }
        val color = field.color
        // A blank color string gives white dots.
        paint.color = if (color.isBlank()) Color.WHITE else ColorUtils.colorForColorString(context, color)
        field.view = this
    }

    private fun configureLayout() {
        val width = field.layout?.width?.pxValueOrNull() ?: ViewGroup.LayoutParams.MATCH_PARENT
        heightPx = field.layout?.height?.pxValueOrNull() ?: NumberUtils.dpToPx(16)
        layoutParams = ViewGroup.LayoutParams(width, heightPx)
    }

    private fun setDotsAnimation() {
        // Counts down from 3π to π. Sine has period 2π, so the jump back to 3π on restart is
        // invisible, and the falling phase moves the brightest dot toward higher indices, left to
        // right.
        animator = ValueAnimator.ofFloat(3 * PI.toFloat(), PI.toFloat()).apply {
            duration = DOT_ANIMATION_DURATION
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = animatedValue as Float
                invalidate()
            }
            start()
        }
    }


    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // The animation runs only while the view is visible; hidden or gone views cancel it, which
        // stops redraws off screen.
        if (visibility == View.VISIBLE) {
            if (!animator.isStarted) {
                animator.start()
            }
        } else {
            if (animator.isRunning) {
                animator.cancel()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == View.VISIBLE && !animator.isStarted) {
            animator.start()
        }
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Gap added between dot centers besides one radius; with heightPx 32 it is 16 × 1.125 = 18.
     */
    private fun dotStride(): Float = heightPx / 2f * 1.125f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> drawAnimatedDots(canvas)
        }
    }

    private fun drawAnimatedDots(canvas: Canvas) {
        val startX = heightPx / 2f
        val wholeRowWidth = startX * 2 + (dotStride() + startX) * (DOT_COUNT - 1)
        // Centers the computed row width in the view; with heightPx 32 the row width is 2·16 +
        // 4·34 = 168, and dot centers sit 18 + 16 = 34 apart.
        val startPos = width / 2 - wholeRowWidth / 2
        for (i in 0 until DOT_COUNT) {
            val startY = heightPx / 2f
            val circleX = startPos + startX + (dotStride() + startY) * i
            // Each dot is shifted by a fifth of a cycle, and the sine is mapped from -1..1 to
            // 0..1. Alpha then ranges 100..255, and radius ranges from a quarter to a half of
            // heightPx (8 to 16 px for 32).
            val mapped = (sin(phase + i * 2 * PI / DOT_COUNT) + 1) / 2
            paint.alpha = (DOT_MIN_ALPHA + DOT_VARIABLE_ALPHA * mapped).toInt()
            canvas.drawCircle(
                circleX,
                startY,
                (startY * (1 + mapped) / 2).toFloat(),
                paint
            )
        }
    }

    /**
     * The decoration holds no input, so it reports null and ignores assigned values.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun getField(): Field = field

    override fun getBottomMargin(): Int = 0

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {}
}
