/*
 * create builds the row, adds it through the UI factory helper with the field's params, applies
 * the field layout params, and returns whether it was added. The lines are drawn after the text on
 * each draw, so they follow the current text and its colour.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.view.ViewGroup
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory

/**
 * Chat row marking where the unread messages start: the field's title centred, with a line in the
 * text colour on each side of it.
 */
class UnreadMessageView(context: Context, field: Field) : FormTextLabelTextView(context, field) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        gravity = Gravity.CENTER
        val margin = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        // Vertical padding only, which leaves the width free for the lines.
        setPaddingRelative(0, margin, 0, margin)
        // One dp thick.
        linePaint.strokeWidth = context.resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val gap = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        val textWidth = paint.measureText(text.toString())
        val centerY = height / 2f
        // Each line stops one gap short of the text, e.g. width 1000, text 200 and gap 16 give a
        // left line ending at 384 and a right one starting at 616.
        val textStart = (width - textWidth) / 2f - gap
        val textEnd = (width + textWidth) / 2f + gap
        linePaint.color = currentTextColor
        // When the text and gaps fill the width, neither line is drawn.
        if (textStart > 0) {
            canvas.drawLine(0f, centerY, textStart, centerY, linePaint)
            canvas.drawLine(textEnd, centerY, width.toFloat(), centerY, linePaint)
        }
    }

    companion object {

        const val TYPE = "unread_message"

        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val view = UnreadMessageView(context, field)
            val added = UIFactory.Helpers.addFieldWithParams(context, root, position, view, field)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return added
        }
    }
}
