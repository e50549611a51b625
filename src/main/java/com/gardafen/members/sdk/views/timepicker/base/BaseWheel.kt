/*
 * A vertical wheel of values: the adapter turns positions into text, and the wheel shows
 * wheelItemCount rows with the current value in the middle one. Dragging moves the value one row
 * at a time, and a tap on a row above or below the middle selects it. Each move by the user is
 * reported to the value-change listener with the old and new text. The selectable positions run
 * from minIndex to maxIndex; with the selector wheel wrapped, moving past one end continues at the
 * other, otherwise it stops there.
 */
package com.gardafen.members.sdk.views.timepicker.base

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

class BaseWheel(context: Context, private val adapter: BaseWheelAdapter) : View(context) {

    private var wheelItemCount = 3
    private var minIndex = 0
    private var maxIndex = 0
    private var wrapSelectorWheel = false
    private var currentIndex = 0
    private var valueChangeListener: OnValueChangeListener? = null

    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.BLACK
    }
    private val otherPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.GRAY
    }

    // pixels dragged since the last whole-row move
    private var dragOffset = 0f
    private var lastTouchY = 0f
    private var downTouchY = 0f

    init {
        adapter.picker = this
        setTextSize(20)
    }

    fun setWheelItemCount(count: Int) {
        wheelItemCount = count
        requestLayout()
    }

    fun setMinIndex(index: Int) {
        minIndex = index
    }

    fun getMinIndex(): Int = minIndex

    fun setMaxIndex(index: Int) {
        maxIndex = index
    }

    fun getMaxIndex(): Int = maxIndex

    fun setTextSize(sizeSp: Int) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp.toFloat(), resources.displayMetrics)
        selectedPaint.textSize = px
        otherPaint.textSize = px
        requestLayout()
    }

    fun setWrapSelectorWheel(wrap: Boolean) {
        wrapSelectorWheel = wrap
        invalidate()
    }

    fun isSelectorWheelWrapped(): Boolean = wrapSelectorWheel

    fun setOnValueChangedListener(listener: OnValueChangeListener?) {
        valueChangeListener = listener
    }

    fun notifyAdapterDataChanged() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Keeps the range inside the adapter's size, when it has one, and the current position inside
     * the range.
     */
    fun updateAdapterIndices(adapter: BaseWheelAdapter) {
        if (adapter.size >= 0 && maxIndex > adapter.size - 1) {
            maxIndex = adapter.size - 1
        }
        currentIndex = currentIndex.coerceIn(minIndex, maxOf(minIndex, maxIndex))
        invalidate()
    }

    fun getCurrentValue(): String = adapter.getValue(currentIndex)

    /**
     * Shows the given value without telling the listener; a value outside the range is brought
     * to its nearest end.
     */
    fun setValue(value: String) {
        currentIndex = adapter.getPosition(value).coerceIn(minIndex, maxOf(minIndex, maxIndex))
        invalidate()
    }

    fun getItemHeight(): Int {
        if (height > 0) {
            return height / wheelItemCount
        }
        val metrics = selectedPaint.fontMetrics
        return (metrics.descent - metrics.ascent).roundToInt() * 2
    }

    /**
     * The value at a position, or an empty row above or below the range of an unwrapped wheel.
     */
    private fun positionAt(index: Int): Int? {
        val count = maxIndex - minIndex + 1
        if (count <= 0) return null
        if (index in minIndex..maxIndex) return index
        if (!wrapSelectorWheel) return null
        return minIndex + Math.floorMod(index - minIndex, count)
    }

    private fun moveBy(rows: Int) {
        val target = positionAt(currentIndex + rows)
            ?: (currentIndex + rows).coerceIn(minIndex, maxOf(minIndex, maxIndex))
        if (target == currentIndex) return
        val oldValue = getCurrentValue()
        currentIndex = target
        invalidate()
        valueChangeListener?.onValueChange(this, oldValue, getCurrentValue())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textWidth = selectedPaint.measureText(adapter.getTextWithMaximumLength())
        val desiredWidth = (textWidth * 2).roundToInt() + paddingLeft + paddingRight
        val desiredHeight = getItemHeight() * wheelItemCount
        setMeasuredDimension(
            resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val itemHeight = getItemHeight()
        val middle = wheelItemCount / 2
        val metrics = selectedPaint.fontMetrics
        val baselineShift = -(metrics.ascent + metrics.descent) / 2
        for (row in -1..wheelItemCount) {
            val position = positionAt(currentIndex + row - middle) ?: continue
            val centerY = itemHeight * row + itemHeight / 2f + dragOffset
            val paint = if (row == middle && abs(dragOffset) < itemHeight / 2f) selectedPaint else otherPaint
            canvas.drawText(adapter.getValue(position), width / 2f, centerY + baselineShift, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val itemHeight = getItemHeight().coerceAtLeast(1)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                lastTouchY = event.y
                downTouchY = event.y
                dragOffset = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                dragOffset += event.y - lastTouchY
                lastTouchY = event.y
                // Dragging down shows earlier values, dragging up later ones.
                while (dragOffset > itemHeight / 2f) {
                    moveBy(-1)
                    dragOffset -= itemHeight
                }
                while (dragOffset < -itemHeight / 2f) {
                    moveBy(1)
                    dragOffset += itemHeight
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP && abs(event.y - downTouchY) < itemHeight / 4f) {
                    val row = (event.y / itemHeight).toInt()
                    moveBy(row - wheelItemCount / 2)
                    performClick()
                }
                dragOffset = 0f
                invalidate()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
