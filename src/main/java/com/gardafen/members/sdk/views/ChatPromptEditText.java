/*
 * Draws a rounded box, filled and stroked, behind an EditText limited to four lines. onMeasure
 * sizes the box from the measured size and padding, and onDraw paints it before the text.
 * onScrollChanged moves the box's bottom edge with vertical scrolling but never above its measured
 * position. A back key seen before the IME clears the activity's keyboardOpen flag.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.ContextUtils;

/**
 * An modified {@link EditText} that adds stroke and fill with rounded corners.
 *
 */
public class ChatPromptEditText extends EditText {

    /**
     * The paint for drawing the stroke border.
     */
    private Paint strokePaint;

    /**
     * The paint for drawing the background fill.
     */
    private Paint backgroundPaint;

    /**
     * A rectangle to apply the background fill paint and stroke paint.
     */
    private RectF backgroundRect;

    /**
     * The width of the stroke outline.
     */
    private float strokeWidth;

    /**
     * The radius for rounding the corners.
     */
    private float cornerRadius;

    /**
     * An instance reference to the {@link ActivityBase}.
     */
    private ActivityBase activity;

    /**
     * Last measured size; the box is rebuilt only when it changes.
     */
    private int width;
    private int height;
    /**
     * Bottom edge of the box as set in onMeasure; scrolling never moves the box above it.
     */
    private float minBottom;

    /**
     * Creates a new instance of the {@link ChatPromptEditText}.
     * @param activity A reference to the {@link ActivityBase}.
     * @param hint An optional hint for the {@link android.widget.EditText}.
     */
    public ChatPromptEditText(ActivityBase activity, String hint) {
        super(activity);

        this.strokePaint = new Paint();
        this.backgroundPaint = new Paint();
        this.backgroundRect = new RectF();

        this.activity = activity;

        // Opts the field out of autofill on API 26 and later, where that call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        if(hint != null && !hint.isEmpty()) {
            setHint(hint);
        }

        ColorUtils.setCursorColor(this, "purple");
        setTextColor(Color.BLACK);
        setMaxLines(4);

        // Stroke width of 1 dp in pixels; half of it insets the box so the outline is not clipped
        // at the view's edges.
        strokeWidth =  Math.round(1 * ApiInstance.density);

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xFF979797);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.TRANSPARENT);

        cornerRadius = Math.round(15 * ApiInstance.density);

        setPadding();
        setBackgroundResource(android.R.color.transparent);


        setTextSize();
    }

    public void setBackgroundFillColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setStrokePaintColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }


    private void setPadding() {

        int paddingPx = ContextUtils.dpPixel(getContext(), R.dimen.spacing_16);

        int left = Math.round(12 * ApiInstance.density);
        // The 50 dp right padding leaves room for the send icon that ChatPrompt places over the
        // field's right end.
        int right = Math.round(50 * ApiInstance.density);
        int top = paddingPx;
        int bottom = paddingPx;

        setPadding(left, top, right, bottom);
    }

    private void setTextSize() {
        TDFont.setFont(this, TDFonts.fieldTitleLabelFont());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.width != getMeasuredWidth() || this.height != getMeasuredHeight()) {
            this.width = getMeasuredWidth();
            this.height = getMeasuredHeight();

            // The box spans the full width and runs from halfway into the top padding to halfway
            // into the bottom padding, inset by half the stroke. Example: stroke 2, top padding
            // 32, height 120 and bottom padding 32 give top 15 and bottom 103.
            float margin = strokeWidth / 2;
            backgroundRect.top = getPaddingTop() / 2f - margin;
            backgroundRect.left = margin;
            backgroundRect.right = width - margin;
            backgroundRect.bottom = height - getPaddingBottom() / 2f - margin;

            minBottom = backgroundRect.bottom;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill goes before stroke so the outline stays on top, and both go before super so the
        // text is drawn over them.
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, strokePaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

        // The scroll delta moves the bottom edge, and the clamp keeps it at or below minBottom.
        backgroundRect.bottom += (vert - oldVert);
        if (backgroundRect.bottom < minBottom) {
            backgroundRect.bottom = minBottom;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is caught before the keyboard handles it, so the flag is cleared; the event still
        // goes on to default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            activity.keyboardOpen = false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
