/*
 * A link movement method that, once attached to a TextView, moves the selection onto one clickable
 * span so a link is selected from the start. One shared instance is handed out by getInstance.
 */
package com.gardafen.members.sdk.utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * Modified version of LinkMovementMethod
 *
 * Will automatically select the first link in the text if any.
 */
public class AutoSelectLinkMovementMethod extends LinkMovementMethod {

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        // Called after super.initialize so the superclass's setup cannot overwrite the selection
        // set here.
        selectTheFirstClickableSpanIfAny(text);
    }

    private void selectTheFirstClickableSpanIfAny(Spannable text) {
        ClickableSpan[] clickableSpans = text.getSpans(0, text.length(), ClickableSpan.class);

        int selectionStart = Selection.getSelectionStart(text);
        int selectionEnd = Selection.getSelectionEnd(text);

        // The selection bounds may come in either order; with no selection both are equal, which
        // makes the loop accept every span.
        int realSelectionStart = Math.min(selectionStart, selectionEnd);
        int realSelectionEnd = Math.max(selectionStart, selectionEnd);

        int nextClickable = Integer.MAX_VALUE;
        int nextClickableEnd = Integer.MAX_VALUE;
        for (ClickableSpan clickableSpan : clickableSpans) {
            int spanStart = text.getSpanStart(clickableSpan);
            // Picks the span with the smallest start after the selection start, or the smallest
            // start overall when nothing is selected; e.g. spans at 5 and 20 with selection 5..9
            // choose the one at 20.
            if ((spanStart > realSelectionStart || realSelectionStart == realSelectionEnd) && spanStart < nextClickable) {
                nextClickable = spanStart;
                nextClickableEnd = text.getSpanEnd(clickableSpan);
            }
        }

        // The end stays at MAX_VALUE only when no span qualified, and the selection is then left
        // untouched.
        if (nextClickableEnd < Integer.MAX_VALUE) {
            Selection.setSelection(text, nextClickable, nextClickableEnd);
        }
    }

    private static AutoSelectLinkMovementMethod sInstance;
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new AutoSelectLinkMovementMethod();

        return sInstance;
    }
}
