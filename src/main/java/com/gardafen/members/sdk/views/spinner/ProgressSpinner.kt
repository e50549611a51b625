/*
 * Draws a circular progress indicator: a faint full ring with a coloured arc on top, in either
 * indeterminate or determinate mode. When progress is -1, a looping animator rotates a fixed
 * 90-degree arc. Any other value is treated as a percentage, and the arc's sweep is set from it.
 * Visibility changes, construction, attaching and detaching drive start and stop, which share
 * the isLoading flag with updateProgress. Colour and thickness setters push their values into both
 * paints, and a thickness change also recomputes the drawing rectangle.
 */
package com.gardafen.members.sdk.views.spinner

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.view.invalidatable
import com.gardafen.ui.NumberUtils

class ProgressSpinner @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Both paints draw stroked outlines; their stroke widths and colours are filled in later by
     * updateThickness and updateColor.
     */
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
    }

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
    }

    private val rect = RectF()

    /**
     * Tracks whether the spinner should be animating, so that switching back to indeterminate
     * progress while hidden does not start the rotation.
     */
    private var isLoading = false

    /**
     * Created lazily and reused; on every frame it moves the arc's start angle linearly from 0 to
     * 360 over one second, repeating forever, and onDraw reads that angle.
     */
    private val angleAnimator by lazy {
        ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1000L
            interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                angle = it.animatedValue as Float
            }
        }
    }

    /**
     * The constructor accepts a nullable context, but this initializer requires a non-null one.
     */
    var color: Int by invalidatable(ColorUtils.colorForColorString(context!!, "primary")) { newValue: Int ->
        updateColor(newValue)
    }

    var thickness: Float by invalidatable(DEFAULT_THICKNESS) { newValue: Float ->
        updateThickness(newValue)
    }

    /**
     * Canvas angles start at the 3 o'clock position and increase clockwise, so -90 puts the arc's
     * start at the top.
     */
    private var angle: Float by invalidatable(-90f)

    private var sweepAngle: Float by invalidatable(90f)

    var progress: Int by invalidatable(-1) { newValue: Int ->
        updateProgress(newValue)
    }

    private fun updateProgress(progressValue: Int) {
        if (progressValue == -1) {
            // Indeterminate mode
            sweepAngle = 90f
            if (isLoading && !angleAnimator.isRunning) {
                angleAnimator.start()
            }
        } else {
            // Determinate mode
            sweepAngle = progressValue * 3.6f // 3.6f converts percentage to degrees (360 / 100)
            if (angleAnimator.isRunning) {
                angleAnimator.cancel()
            }
            angle = -90f
        }
    }

    private fun updateThickness(thickness: Float) {
        circlePaint.strokeWidth = thickness
        arcPaint.strokeWidth = thickness
        updateRect(thickness = thickness)
    }

    private fun updateColor(color: Int) {
        // The background circle uses the arc color with reduced alpha.
        circlePaint.color = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0x3f)
        arcPaint.color = color
    }

    /**
     * The init block is placed after the property declarations, so progress and the animator
     * already exist when start runs here.
     */
    init {
        handleAnimation(isLoading = visibility == VISIBLE)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateRect(thickness)
    }

    private fun updateRect(thickness: Float) {
        // Insetting by half the stroke width keeps the whole stroke inside the view's bounds. For
        // a 100x60 view with thickness 4, the rectangle becomes (22, 2, 78, 58), a centred
        // 56-pixel square.
        val rectInset = thickness / 2
        val width = measuredWidth
        val height = measuredHeight
        if (height > width) {
            val additionalHeight = (height - width) / 2f
            rect.set(rectInset, rectInset + additionalHeight, width - rectInset, height - additionalHeight - rectInset)
        } else if (width > height) {
            val additionalWidth = (width - height) / 2f
            rect.set(rectInset + additionalWidth, rectInset, width - additionalWidth - rectInset, height - rectInset)
        } else {
            rect.set(rectInset, rectInset, width - rectInset, height - rectInset)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawArc(rect, -90f, 360f, false, circlePaint) // Always draw full circle background
        canvas.drawArc(rect, angle, sweepAngle, false, arcPaint) // Draw progress arc
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handleAnimation(isLoading = visibility == VISIBLE)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    /**
     * Showing the view starts the spinner; any other visibility value stops it.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        handleAnimation(isLoading = visibility == VISIBLE)
    }

    fun handleAnimation(isLoading: Boolean) {
        if (isLoading) {
            start()
        } else {
            stop()
        }
    }

    private fun start() {
        isLoading = true

        // Only start the animation if this is an indeterminate spinner.
        if (progress == -1) {
            angleAnimator.start()
        }
    }

    /**
     * Also called on detach, so the infinite animator does not keep updating a view that is off
     * screen.
     */
    private fun stop() {
        angleAnimator.cancel()
        isLoading = false
    }

    /**
     * White, clear or an empty string set one fixed colour. Purple sets grey unless the API's
     * primary and tertiary colours are both set and equal. Any other name leaves the colour
     * unchanged.
     */
    fun setColorByFieldColor(fieldColor: String) {
        when (fieldColor) {
            COLOR_NAME_WHITE, COLOR_NAME_CLEAR, "" -> color = 0xFF5B2F91.toInt()
            COLOR_NAME_PURPLE -> {
                if (ApiInstance.primaryColor == null || ApiInstance.tertiaryColor == null ||
                    ApiInstance.primaryColor != ApiInstance.tertiaryColor) {
                    color = 0xFF696B6B.toInt()
                }
            }
        }
    }

    companion object {
        /**
         * Three density-independent pixels, converted to pixels.
         */
        private val DEFAULT_THICKNESS = NumberUtils.dpToPx(3f)

        private const val COLOR_NAME_WHITE = "white"
        private const val COLOR_NAME_CLEAR = "clear"
        private const val COLOR_NAME_PURPLE = "purple"
    }
}
