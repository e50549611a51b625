/*
 * Draws a short string in white over a rounded rectangle whose fill starts transparent and is
 * chosen by the caller through setColor. setText measures the string with the tag font and writes
 * the width and height straight into the view's existing layout params, so the view must already
 * have layout params before text is set. Height and the text baseline scale with both display
 * density and the system font scale, and onConfigurationChanged recomputes them, the font and the
 * size once a label exists.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * A small label with a colored background
 */
public final class TagLabel extends View {
    private String label;
    private float sidePadding;
    private float height;
    private float labelYPos;
    private float backgroundRadius;
    private float density;

    private Paint paintLabel;
    private RectF backgroundRect = new RectF();
    private Paint paintBackground;
    private Context context;

    public TagLabel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public TagLabel(Context context) {
        super(context);
        init(context);
    }

    /**
     * Height is 15dp and the baseline 11.15dp, each multiplied by the system font scale (1 when
     * the setting is absent); at density 2 and font scale 1.3 that gives a 39px height and a
     * baseline near 29px.
     */
    private void setHeight() {
        float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1);
        float displayDensity = getResources().getDisplayMetrics().density;
        height = 15 * displayDensity * fontScale;
        labelYPos = 11.15f * displayDensity * fontScale;
    }

    private void init(Context ctx) {
        // context has to be stored before setHeight runs, because setHeight reads the content
        // resolver through it.
        context = ctx;
        density = getResources().getDisplayMetrics().density;
        setHeight();

        sidePadding = 4 * density;
        backgroundRadius = 4 * density;

        paintLabel = new Paint();
        paintLabel.setAntiAlias(true);
        paintLabel.setColor(Color.WHITE);
        setTextSize();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems, so density / 25 gives 0.08em at density 2 and 0.12em at
            // density 3.
            paintLabel.setLetterSpacing(density / 25f);
        }

        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        // Until setColor is called, only the text is visible.
        paintBackground.setColor(Color.TRANSPARENT);
    }

    private void setTextSize() {
        TDFont.setFont(paintLabel, TDFonts.tagLabelFont());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw background
        canvas.drawRoundRect(backgroundRect, backgroundRadius, backgroundRadius, paintBackground);

        // draw text
        if (label != null) {
            canvas.drawText(label, sidePadding, labelYPos, paintLabel);
        }
    }

    public void setText(String text) {
        if(text == null){
            return;
        }
        label = text;
        measureText();
        invalidate();
    }

    /**
     * Width is the text's advance width plus padding on both sides, rounded; a 50px string at
     * density 2 gives 50 + 16 = 66px. getLayoutParams must not return null here, so the view needs
     * params before setText or onConfigurationChanged.
     */
    private void measureText() {
        Rect b = new Rect();
        paintLabel.getTextBounds(label, 0, label.length(), b);
        ViewGroup.LayoutParams p = getLayoutParams();
        p.width = Math.round(paintLabel.measureText(label) + sidePadding * 2);
        p.height = Math.round(height);
        // The background rectangle is kept equal to the rounded view size so the rounded corners
        // sit on the view edges.
        backgroundRect.set(0,0, p.width, p.height);
        requestLayout();
    }

    public void setColor(int color) {
        paintBackground.setColor(color);
        invalidate();
    }

    /**
     * Does nothing until a label has been set, since measureText needs one.
     */
    public void onConfigurationChanged(){
        if(label == null){
            return;
        }
        setHeight();
        setTextSize();
        measureText();
        invalidate();
    }
}
