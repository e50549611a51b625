/*
 * Clips both its own drawing and its children to a rounded rectangle that covers the whole view.
 * The clip path is rebuilt whenever the size or cornerRadius changes, and draw and dispatchDraw
 * apply it before delegating to FrameLayout.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

import com.gardafen.ui.NumberUtils

/**
 * Custom [FrameLayout] which clips its contents to rounded corners
 */
open class CardView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
): FrameLayout(context, attr, defStyleAttr, defStyleRes) {

    /**
     * Defaults to 8 dp converted to pixels; setting it rebuilds the path against the current
     * bounds and triggers a redraw.
     */
    var cornerRadius: Float = NumberUtils.dpToPx(CORNER_RADIUS)
        set(value) {
            field = value
            invalidateClipPath()
            invalidate()
        }

    private val bounds = RectF()
    private val clipPath = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        bounds.set(0f, 0f, w.toFloat(), h.toFloat())

        invalidateClipPath()
    }

    private fun invalidateClipPath() {
        // rewind clears the previous shape, so the new rounded rectangle replaces it instead of
        // being added to it.
        clipPath.rewind()
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        clipPath.close()
    }

    override fun draw(canvas: Canvas) {
        canvas?.clipPath(clipPath)
        super.draw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas?.clipPath(clipPath)
        super.dispatchDraw(canvas)
    }

    companion object {
        private const val CORNER_RADIUS = 8f
    }
}
