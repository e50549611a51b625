/*
 * Clickable text span drawn in bold without an underline. It uses one colour normally and a
 * highlight of that colour while pressed; subclasses supply the click action.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;

public abstract class BoldClickableSpan extends ClickableSpan {
    private int colorNormal = Color.BLACK;
    /**
     * The pressed colour is always derived from the normal colour, so the constructor that takes a
     * colour recomputes it.
     */
    private int colorPressed = ColorUtils.getHighlightColor(Color.BLACK);
    private boolean isPressed = false;

    public BoldClickableSpan() {

    }

    public BoldClickableSpan(int colorNormal) {
        this.colorNormal = colorNormal;
        this.colorPressed = ColorUtils.getHighlightColor(colorNormal);
    }

    /**
     * updateDrawState reads this flag, so the new colour appears at the next redraw of the text.
     */
    public void setPressed(boolean bool) {
        isPressed = bool;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(isPressed ? colorPressed : colorNormal);
        // Overrides the underline that the superclass applies to clickable spans.
        ds.setUnderlineText(false);
        ds.setTypeface(TDFonts.regularFont().inBold().getTypeface());
    }
}
