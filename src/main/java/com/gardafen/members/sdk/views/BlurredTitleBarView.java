package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;

/**
 * Shows a blurred copy of the bottom band of a screen background image under the title bar. The
 * source draws that band into the bitmap handed out by onDrawViewBegin and calls onDrawViewEnd;
 * the band is then shown sharp in the companion image view and blurred here. The blur level runs
 * from 0 to getMaxBlurLevel(): the band is shrunk by the level plus two and stretched back, which
 * smears each pixel over its neighbours.
 */
public final class BlurredTitleBarView extends View {

    private static final int MAX_BLUR_LEVEL = 10;

    private final int bandHeight;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private ImageView companionImageView;
    private Bitmap capture;
    private Bitmap blurred;
    private int blurLevel;

    public BlurredTitleBarView(Context context) {
        super(context);
        bandHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin);
    }

    public void setSource(ScreenBackgroundImageView source) {
        source.setTarget(this);
        source.needsRedraw = true;
        source.invalidate();
    }

    public void setCompanionImageView(ImageView companionImageView) {
        this.companionImageView = companionImageView;
        if (capture != null) {
            companionImageView.setImageBitmap(capture);
        }
    }

    /**
     * Nothing is drawn for this view until it is on screen.
     */
    public boolean isFinished() {
        return !isAttachedToWindow();
    }

    public Canvas onDrawViewBegin() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        if (width <= 0 || bandHeight <= 0) {
            return null;
        }
        if (capture == null || capture.getWidth() != width || capture.getHeight() != bandHeight) {
            capture = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888);
        }
        capture.eraseColor(Color.TRANSPARENT);
        return new Canvas(capture);
    }

    public void onDrawViewEnd() {
        if (companionImageView != null) {
            companionImageView.setImageBitmap(capture);
        }
        updateBlur();
    }

    public int getMaxBlurLevel() {
        return MAX_BLUR_LEVEL;
    }

    public void setBlurLevel(int level) {
        blurLevel = Math.max(0, Math.min(level, MAX_BLUR_LEVEL));
        updateBlur();
    }

    private void updateBlur() {
        if (capture == null) {
            return;
        }
        int factor = blurLevel + 2;
        int width = Math.max(1, capture.getWidth() / factor);
        int height = Math.max(1, capture.getHeight() / factor);
        blurred = Bitmap.createScaledBitmap(capture, width, height, true);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), bandHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurred != null) {
            destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(blurred, null, destination, bitmapPaint);
        }
    }
}
