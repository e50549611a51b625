/*
 * Times touches on a TextView so that a held press and a quick tap act differently. Held plain
 * text hands its whole text to onLongSimpleTextPressed, while a LongClickableSpan gets onLongClick
 * when held or onClick when tapped. Both paths share one handler and the isLongPressed flag: DOWN
 * posts a delayed callback, UP or CANCEL removes it, and the flag tells UP whether a long press
 * already ran.
 */
package com.gardafen.ui

import android.os.Handler
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * longClickTime defaults to the system long-press timeout in milliseconds.
 */
internal class LongClickLinkMovementMethod(
    private val longClickTime: Long = ViewConfiguration.getLongPressTimeout().toLong(),
    private val onLongSimpleTextPressed: (text: String) -> Unit
) : LinkMovementMethod() {

    /**
     * One main-looper handler serves every touch, so clearing it cancels whatever long press is
     * pending.
     */
    private var longClickHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set when a long-press callback fires, so that the following UP on a link is not also taken
     * as a click.
     */
    private var isLongPressed: Boolean = false

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_CANCEL -> {
                longClickHandler.removeCallbacksAndMessages(null)
                isLongPressed = false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN -> {

                // Find the hyperlink in touch place.
                val x: Int = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                val y: Int = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                val layout = widget.layout
                val line: Int = layout.getLineForVertical(y)
                val off: Int = layout.getOffsetForHorizontal(line, x.toFloat())
                // Only LongClickableSpan instances at the touched character count, and ordinary
                // ClickableSpans there take the plain-text path.
                val link = buffer.getSpans(off, off, LongClickableSpan::class.java)

                // Execute logic according to the touch source.
                val action = event.action
                if (link.isEmpty()) {
                    handleTouchOnSimpleText(action, widget.text?.toString())
                } else {
                    handleTouchOnHyperLink(action, link.first(), widget, buffer)
                }
                // DOWN and UP are consumed here, so the base class never runs its own link click.
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    /**
     * Executes appropriate logic according to MotionEvent passed by OnTouchListener.
     * In case of ACTION_DOWN, creates a handler with given onLongSimpleTextPressed callback.
     * Set isLongPressed to be true if the callback is been executed. In other cases,
     * it removes the callback and reset the isLongPressed.
     *
     *
     * We use this check to differentiate between long and short click and to ensure
     * that onLongSimpleTextPressed won't be triggered on every touch event as it should be.
     *
     *
     * This check can not be done inside of onLongSimpleTextPressed due to the
     * workflow of MotionEvent in Android.
     *
     *
     * @param action the action passed by OnTouchListener
     * @param text the text in the TextView
     */
    private fun handleTouchOnSimpleText(action: Int, text: String?) {
        when {
            action == MotionEvent.ACTION_DOWN -> {
                // If text is null, the delayed callback still sets isLongPressed without calling
                // onLongSimpleTextPressed.
                longClickHandler.postDelayed(
                    {
                        if (text != null) onLongSimpleTextPressed(text)
                        isLongPressed = true
                    },
                    longClickTime
                )
            }
            else -> {
                // An UP on plain text, even after a press that began on a link, cancels the timer
                // and clears the flag without any click.
                longClickHandler.removeCallbacksAndMessages(null)
                isLongPressed = false
            }
        }
    }

    /**
     * Executes appropriate logic according to MotionEvent passed by OnTouchListener.
     * In case of ACTION_DOWN, creates a handler with given LongClickableSpan's
     * onLongClick method. Set isLongPressed to be true if the callback is been executed.
     * In other cases, it removes the callback and reset the isLongPressed.
     *
     *
     * We use this check to differentiate between long and short click and to ensure
     * that SpanString will log the click only if it is short click.
     *
     *
     * This check can not be done inside of UrlSpan.onClick or
     * LongClickableSpan.onLongClick due to the workflow of MotionEvent in Android.
     *
     *
     * @param action the action passed by OnTouchListener
     * @param link the hyperlink associated with the span.
     * @param widget the view
     * @param buffer the text in the type of editable in the TextView
     */
    private fun handleTouchOnHyperLink(
        action: Int,
        link: LongClickableSpan,
        widget: TextView,
        buffer: Spannable
    ) = when {
        // With a 500 ms timeout, releasing at 300 ms calls onClick, while releasing at 700 ms does
        // not, since the long press has already set the flag.
        action == MotionEvent.ACTION_UP -> {
            longClickHandler.removeCallbacksAndMessages(null)
            if (!isLongPressed) link.onClick(widget)
            isLongPressed = false
        }
        else -> {
            // Selecting the span's range highlights the link while the finger is down.
            Selection.setSelection(
                buffer,
                buffer.getSpanStart(link),
                buffer.getSpanEnd(link)
            )
            // Fires only if no UP or CANCEL clears the handler within longClickTime.
            longClickHandler.postDelayed(
                {
                    link.onLongClick(widget)
                    isLongPressed = true
                },
                longClickTime
            )
        }
    }
}
