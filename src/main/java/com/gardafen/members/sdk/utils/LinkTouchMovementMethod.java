/*
 * Tracks which BoldClickableSpan a finger is on, so that span can be drawn pressed and selected
 * during the touch and fires only if the finger lifts on it. ACTION_DOWN records the span and
 * selects its text, and an ACTION_MOVE off that span clears the state. Any other action also
 * clears it, first passing the event to LinkMovementMethod when a span is still pressed.
 * onTouchEvent returns true for every event, so the TextView consumes all touches.
 */
package com.gardafen.members.sdk.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.views.BoldClickableSpan;

public final class LinkTouchMovementMethod extends LinkMovementMethod {

    /**
     * Holds the span under the finger since ACTION_DOWN; it becomes null once the finger moves off
     * the span or the gesture ends.
     */
    private BoldClickableSpan mPressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(widget, buffer, event);
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(true);
                Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan), buffer.getSpanEnd(mPressedSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            BoldClickableSpan touchedSpan = getPressedSpan(widget, buffer, event);
            if (mPressedSpan != null && touchedSpan != mPressedSpan) {
                mPressedSpan.setPressed(false);
                mPressedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(false);
                // Only a gesture that is still on its original span reaches LinkMovementMethod,
                // which is where the span's click is handled.
                super.onTouchEvent(widget, buffer, event);
            }
            mPressedSpan = null;
            Selection.removeSelection(buffer);
        }
        return true;
    }

    /**
     * Maps the touch point into layout coordinates by removing padding and adding scroll; for
     * example, x 50 with left padding 10 and scrollX 0 gives 40. The line and horizontal offset at
     * that point are then found.
     */
    private BoldClickableSpan getPressedSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // getSpans(off, off) can include spans that end exactly at off; positionWithinTag also
        // uses inclusive bounds, and only the first span returned is considered.
        BoldClickableSpan[] boldClickableSpans = buffer.getSpans(off, off, BoldClickableSpan.class);
        BoldClickableSpan touchedSpan = null;
        if (boldClickableSpans.length > 0 && positionWithinTag(off, buffer, boldClickableSpans[0])) {
            touchedSpan = boldClickableSpans[0];
        }
        return touchedSpan;
    }

    private boolean positionWithinTag(int position, Spannable tag, Object span) {
        return position >= tag.getSpanStart(span) && position <= tag.getSpanEnd(span);
    }
}
