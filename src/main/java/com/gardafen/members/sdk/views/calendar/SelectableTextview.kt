/*
 * Text cell that draws a rounded outline in the brand colour and can fade in a filled background
 * to show it is selected. All three constructors set up the same two paints: the outline is always
 * drawn, and the fill starts fully transparent. select and deselect run a 200 ms animation that
 * moves the fill alpha and the text colour between black-on-clear and white-on-brand. The view is
 * redrawn on each frame.
 */
package com.gardafen.members.sdk.views.calendar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.ColorUtils
import kotlin.math.roundToInt

class SelectableTextview : TextView {
    /**
     * The fill's alpha is the only selection state kept; onDraw skips the fill while it is 0.
     */
    private val fillPaint = Paint()
    private val borderPaint = Paint()


    constructor(context: Context) : super(context) {
        fillPaint.isAntiAlias = true
        fillPaint.color = ColorUtils.brandPrimaryColor(context)
        fillPaint.alpha = 0
        fillPaint.style = Paint.Style.FILL
        borderPaint.isAntiAlias = true
        borderPaint.color = ColorUtils.brandPrimaryColor(context)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 1 * ApiInstance.density
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        fillPaint.isAntiAlias = true
        fillPaint.color = ColorUtils.brandPrimaryColor(context)
        fillPaint.alpha = 0
        fillPaint.style = Paint.Style.FILL
        borderPaint.isAntiAlias = true
        borderPaint.color = ColorUtils.brandPrimaryColor(context)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 1 * ApiInstance.density
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        fillPaint.isAntiAlias = true
        fillPaint.color = ColorUtils.brandPrimaryColor(context)
        fillPaint.alpha = 0
        fillPaint.style = Paint.Style.FILL
        borderPaint.isAntiAlias = true
        borderPaint.color = ColorUtils.brandPrimaryColor(context)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 1 * ApiInstance.density
    }


    override fun onDraw(canvas: Canvas) {
        val radius = 10 * ApiInstance.density
        // Insetting by half the stroke width keeps the whole stroke inside the view, where a
        // stroke centred on the edge would be half clipped.
        canvas.drawRoundRect(borderPaint.strokeWidth / 2, borderPaint.strokeWidth / 2,
                width - borderPaint.strokeWidth / 2, height - borderPaint.strokeWidth / 2,
                radius, radius, borderPaint)
        if (fillPaint.alpha > 0) {
            canvas.drawRoundRect(borderPaint.strokeWidth / 2, borderPaint.strokeWidth / 2,
                    width - borderPaint.strokeWidth / 2, height - borderPaint.strokeWidth / 2,
                    radius, radius, fillPaint)
        }
        // Called last so the text paints over both shapes.
        super.onDraw(canvas)
    }

    fun select() {
        animateBlend(true)
    }

    fun deselect() {
        animateBlend(false)
    }

    private fun animateBlend(selected: Boolean) {
        // Each run starts from its own end point, not from the current alpha, so deselect always
        // begins at full fill.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 200
        animator.addUpdateListener {
            val progress = it.animatedValue as Float
            if (selected) {
                // Example: at progress 0.5 the alpha is 127.5, rounded to 128, and the text is the
                // grey midway between black and white.
                fillPaint.alpha = (255 * progress).roundToInt()
                setTextColor(androidx.core.graphics.ColorUtils.blendARGB(Color.BLACK, Color.WHITE, progress))
            } else {
                fillPaint.alpha = ( (1-progress) * 255).roundToInt()
                setTextColor(androidx.core.graphics.ColorUtils.blendARGB(Color.WHITE, Color.BLACK, progress))
            }
            invalidate()
        }
        animator.start()
    }
}
