/*
 * Draws layout-driven decoration for a host view: fill and drop shadow beneath its content, then a
 * border, dashed line or wireframe on top, and sets elevation and rounded clipping directly on the
 * view. applyLayout first recomputes the draw flags and then the paints from a Layout, and finally
 * invalidates the view. drawLayoutUnder and drawLayoutOver share one cached borderRect, built
 * lazily from the current size, stroke width and bottom offset. The view is held weakly, so every
 * step quietly does nothing once it is gone.
 */
package com.gardafen.members.sdk.utils.layout

import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.ui.BackgroundStyle
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.createRoundedOutlineProvider
import com.gardafen.ui.NumberUtils
import java.lang.ref.WeakReference

class LayoutAwareDelegate(view: View) : ILayoutAware {

    /**
     * A weak reference keeps the delegate from holding the view alive; once the view is collected,
     * the getter returns null and each caller skips its work.
     */
    private val viewRef = WeakReference(view)
    private val view get() = viewRef.get()

    /**
     * Cached drawing bounds, inset by half the stroke width. An empty rect means it must be
     * rebuilt on the next draw.
     */
    private val borderRect = RectF()
    private val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintWireframe =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = NumberUtils.dpToPx(1F)
        }
    private var shouldDrawStroke: Boolean = false
    private var shouldDrawFill: Boolean = false
    private var shouldDrawWireframe: Boolean = false

    /**
     * Stored in pixels and converted from the layout's value; it keeps its previous value when a
     * layout gives none.
     */
    var cornerRadius: Float = 0F
        private set
    /**
     * True only for DROP_SHADOW without an explicit elevation. It also adds bottomOffset below the
     * drawn rect.
     */
    var hasDropShadow: Boolean = false
        private set
    private var dropShadowPaint: Paint? = null
    private var shouldDrawVerticalDashedLine = false
    private var shouldDrawHorizontalDashedLine = false

    // Animates the view's elevation when a layout is applied with animation
    private val elevationAnimator: ObjectAnimator by lazy { ObjectAnimator.ofFloat(view, "elevation", 0F) }

    /**
     * Stroke width in pixels. setBorderThickness sets it, and setBorderRect uses it for the
     * half-stroke inset.
     */
    val strokeWidth
        get() = paintStroke.strokeWidth

    /**
     * The flags are set before the setters run because setShadow reads hasDropShadow and
     * setBorderThickness reads the dashed-line flags. A border thickness of 0 disables the stroke
     * entirely.
     */
    override fun applyLayout(layout: Layout, animate: Boolean) {
        shouldDrawFill = layout.backgroundColor != null
        shouldDrawStroke = layout.borderThickness != null && layout.borderThickness != 0f
        shouldDrawWireframe = !layout.wireframe.isNullOrEmpty()
        hasDropShadow = layout.backgroundStyle == BackgroundStyle.DROP_SHADOW
            && layout.elevation == null
        invalidateSize()
        shouldDrawVerticalDashedLine = layout.backgroundStyle == BackgroundStyle.DASHED_LINE_VERTICAL
        shouldDrawHorizontalDashedLine = layout.backgroundStyle == BackgroundStyle.DASHED_LINE_HORIZONTAL

        // Before Android P, a Paint shadow layer on shapes renders only in a software layer, so
        // hardware acceleration is turned off for this view.
        if (hasDropShadow && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            view?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        setShadow(layout, animate)
        setBackground(layout)
        setBorderThickness(layout)
        setElevation(layout)
        setCornerRadius(layout)
        setWireframe(layout)

        view?.invalidate()
    }

    /**
     * The shadow rect is inset 10dp on the left and right, so the blurred shadow stays mostly
     * inside the view. The fill then covers it using the full rect.
     */
    fun drawLayoutUnder(canvas: Canvas) {
        if (borderRect.isEmpty) setBorderRect()

        dropShadowPaint?.let {
            val shadowOffset = NumberUtils.dpToPx(10F)
            canvas.drawRoundRect(
                borderRect.left + shadowOffset,
                borderRect.top,
                borderRect.right - shadowOffset,
                borderRect.bottom,
                cornerRadius,
                cornerRadius,
                it
            )
        }

        if (shouldDrawFill) {
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paintFill)
        }
    }

    fun drawLayoutOver(canvas: Canvas) {
        if (borderRect.isEmpty) setBorderRect()

        if (shouldDrawStroke) {
            // Because the rect is inset by half the stroke, lowering the radius by the same amount
            // makes the stroke's outer edge follow cornerRadius. For example, a radius of 8px with
            // a 4px stroke gives 6. A 20px stroke gives -2, which is clamped to 0.
            val r = (cornerRadius - paintStroke.strokeWidth * 0.5f).coerceAtLeast(0f)
            // The dashed lines are drawn only while the stroke is enabled, and they run through
            // the centre of the rect.
            if (shouldDrawVerticalDashedLine) {
                canvas.drawLine(
                    borderRect.centerX(),
                    borderRect.top,
                    borderRect.centerX(),
                    borderRect.bottom,
                    paintStroke
                )
            } else if (shouldDrawHorizontalDashedLine) {
                canvas.drawLine(
                    borderRect.left,
                    borderRect.centerY(),
                    borderRect.right,
                    borderRect.centerY(),
                    paintStroke
                )
            }
            else {
                canvas.drawRoundRect(borderRect, r, r, paintStroke)
            }

        }

        if (shouldDrawWireframe) {
            drawWireframe(canvas)
        }
    }

    /**
     * Reserves 15dp under the rect so the shadow's downward offset and blur have room inside the
     * view.
     */
    val bottomOffset: Int
        get() = if (hasDropShadow) NumberUtils.dpToPx(15) else 0

    /**
     * An explicit elevation uses the platform shadow on a white background. When animated, it runs
     * from the view's current elevation to the target. Otherwise, a DROP_SHADOW style builds a
     * paint shadow with a 10dp blur and a 3.25dp downward offset.
     */
    private fun setShadow(layout: Layout, animate: Boolean = true) {
        if (!hasDropShadow) dropShadowPaint = null
        val elevationPx = layout.elevation?.let { NumberUtils.dpToPx(it) }
        val view = this.view ?: return
        if (elevationPx != null) {
            view.setBackgroundColor(Color.WHITE)
            if (animate) {
                elevationAnimator.cancel()
                elevationAnimator.setFloatValues(view.elevation, elevationPx)
                elevationAnimator.start()
            } else {
                view.elevation = elevationPx
            }
        } else if (hasDropShadow) {
            dropShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                setShadowLayer(
                    NumberUtils.dpToPx(10F),
                    0F,
                    NumberUtils.dpToPx(3.25F),
                    0x30000000
                )
            }
        }

    }

    /**
     * A blank color string leaves paintFill's previous color unchanged.
     */
    private fun setBackground(layout: Layout) {
        val context = view?.context ?: return
        layout.backgroundColor?.ifBlank { null }?.let {
            paintFill.color = ColorUtils.colorForColorString(context, it)
        }
    }

    /**
     * The stroke width feeds the border rect's inset, so the cached rect is cleared here. Dashed
     * styles get 5dp on and 5dp off segments.
     */
    private fun setBorderThickness(layout: Layout) {
        layout.borderThickness?.let {
            val strokePx = NumberUtils.dpToPx(it)
            invalidateSize()
            paintStroke.strokeWidth = strokePx
            layout.borderColor?.let { paintStroke.color = it }
            if (layout.backgroundStyle == BackgroundStyle.DASHED_BORDER || shouldDrawVerticalDashedLine || shouldDrawHorizontalDashedLine) {
                val dashLength = NumberUtils.dpToPx(5F)
                paintStroke.pathEffect = DashPathEffect(
                    floatArrayOf(dashLength, dashLength),
                    0F
                )
            } else {
                paintStroke.pathEffect = null
            }
        }
    }

    private fun setElevation(layout: Layout) {
        layout.elevation?.let {
            val elevationPx = NumberUtils.dpToPx(it)
            view?.setBackgroundColor(Color.WHITE)
            view?.setElevation(elevationPx)
        }
    }

    /**
     * The outline is clipped only when an elevation is set, so the platform shadow follows the
     * rounded corners.
     */
    private fun setCornerRadius(layout: Layout) {
        layout.cornerRadius?.let { value ->
            cornerRadius = NumberUtils.dpToPx(value).also { cornerRadiusPx ->
                if (layout.elevation != null) {
                    view?.outlineProvider =
                        createRoundedOutlineProvider(cornerRadiusPx)
                    view?.clipToOutline = true
                }
            }
        }
    }

    /**
     * A blank wireframe string leaves the previous wireframe color unchanged.
     */
    private fun setWireframe(layout: Layout) {
        val context = view?.context ?: return
        layout.wireframe?.ifBlank { null }?.let {
            paintWireframe.color = ColorUtils.colorForColorString(context, it)
        }
    }

    /**
     * Outlines the view and its direct children only; deeper descendants are not visited.
     */
    private fun drawWireframe(canvas: Canvas) {
        view?.let { view ->
            canvas.drawRect(0F, 0F, view.width.toFloat(), view.height.toFloat(), paintWireframe)
            (view as? ViewGroup)?.let {
                for (i in 0 until it.childCount) drawWireframe(canvas, it.getChildAt(i))
            }
        }
    }

    private fun drawWireframe(canvas: Canvas, view: View) {
        canvas.drawRect(
            view.left.toFloat(),
            view.top.toFloat(),
            view.right.toFloat(),
            view.bottom.toFloat(),
            paintWireframe
        )
    }

    /**
     * For example, a 100×50 view with a 4px stroke and no shadow gives the rect (2, 2, 98, 48).
     * With a drop shadow, the bottom edge also moves up by bottomOffset.
     */
    private fun setBorderRect() {
        val view = view ?: return
        val halfStrokeWidth = paintStroke.strokeWidth / 2F
        borderRect.set(
            halfStrokeWidth,
            halfStrokeWidth,
            view.width.toFloat() - halfStrokeWidth,
            view.height.toFloat() - halfStrokeWidth - bottomOffset
        )
    }

    // region invalidations
    fun invalidateSize() {
        // Clearing the rect makes the next draw call rebuild it. The rect is otherwise reused, so
        // it must be cleared whenever the size, stroke width or shadow changes.
        borderRect.setEmpty()
    }
    // endregion invalidations
}
