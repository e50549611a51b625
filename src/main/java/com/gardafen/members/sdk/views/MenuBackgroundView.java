package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.gardafen.members.sdk.utils.ContentDrawEvents;

/**
 * The backdrop behind the side menu: a copy of the screen content, drawn by the content layout
 * into the bitmap this view hands out and shown stretched over the whole view. The copy is made
 * at half size, so it reads as a soft image of the screen. A new copy is asked for whenever the
 * view's size changes.
 */
public final class MenuBackgroundView extends View implements ContentDrawEvents {

    private static final float SCALE_DOWN = 2.0f;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final Rect destination = new Rect();
    private OnTextureViewReadyListener onTextureViewReadyListener;
    private Bitmap bitmap;
    private boolean hasCopy;

    public MenuBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnTextureViewReadyListener(OnTextureViewReadyListener onTextureViewReadyListener) {
        this.onTextureViewReadyListener = onTextureViewReadyListener;
        if (getWidth() > 0 && getHeight() > 0) {
            onTextureViewReadyListener.reDraw();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onTextureViewReadyListener != null && w > 0 && h > 0) {
            onTextureViewReadyListener.reDraw();
        }
    }

    @Override
    public Canvas onDrawViewBegin() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        return new Canvas(bitmap);
    }

    @Override
    public void onDrawViewEnd(int minWidth, int minHeight) {
        source.set(0, 0, Math.min(minWidth, bitmap.getWidth()), Math.min(minHeight, bitmap.getHeight()));
        hasCopy = true;
        invalidate();
    }

    @Override
    public boolean isFinished() {
        return !isAttachedToWindow();
    }

    @Override
    public float getScaleDown() {
        return SCALE_DOWN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasCopy) {
            destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, source, destination, bitmapPaint);
        }
    }
}
