package com.gardafen.ui

import android.text.style.ClickableSpan
import android.view.View

/**
 * A span that supports long clicks, i.e. taps held for a longer period.
 * Could be used in the same way as [android.text.style.ClickableSpan].
 *
 * If using [onLongClick] you'll probably won't be able to have [onClick]
 * called on long clicks too.
 */
internal abstract class LongClickableSpan : ClickableSpan() {

    /**
     * Performs the LongClickable action on the widget, which
     * is attached to this Span.
     */
    abstract fun onLongClick(view: View)
}
