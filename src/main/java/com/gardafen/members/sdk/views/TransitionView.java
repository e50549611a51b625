/*
 * A one-shot transition. Once the view has a size, it asks its listener to draw and takes a
 * full-size copy. It then runs a half-second animation that redraws the copy larger and fainter on
 * each frame. Once finished, it hands out no canvas, draws nothing and is gone.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.utils.ContentDrawEvents;

/**
 * Plays the PIN screen's exit transition. The PIN placeholder draws itself into the bitmap this
 * view hands out; once the copy is in, the copy grows and fades away with the logo drawable
 * named at construction drawn over it, and the view hides itself at the end. stopRenderThread
 * ends the animation at once.
 */
public final class TransitionView extends View implements ContentDrawEvents {

    private static final long DURATION_MS = 500;

    private final Drawable logo;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final Rect destination = new Rect();
    private OnTextureViewReadyListener onTextureViewReadyListener;
    private Bitmap bitmap;
    private ValueAnimator animator;
    private float progress;
    private boolean finished;

    public TransitionView(MainActivity activity, String logoResourceName) {
        super(activity);
        // getIdentifier returns 0 when no drawable has that name, which leaves the logo null so
        // drawing skips it.
        int logoId = activity.getResources().getIdentifier(logoResourceName, "drawable", activity.getPackageName());
        logo = logoId != 0 ? activity.getResources().getDrawable(logoId, activity.getTheme()) : null;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setOnTextureViewReadyListener(OnTextureViewReadyListener onTextureViewReadyListener) {
        this.onTextureViewReadyListener = onTextureViewReadyListener;
        // When the listener arrives after layout, the copy is asked for now; otherwise
        // onSizeChanged asks for it.
        if (getWidth() > 0 && getHeight() > 0) {
            onTextureViewReadyListener.reDraw();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first non-zero size asks for a copy; once one exists, a resize does not ask
        // again.
        if (onTextureViewReadyListener != null && bitmap == null && w > 0 && h > 0) {
            onTextureViewReadyListener.reDraw();
        }
    }

    @Override
    public Canvas onDrawViewBegin() {
        if (finished || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // Each call makes a fresh bitmap the size of the view.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        return new Canvas(bitmap);
    }

    @Override
    public void onDrawViewEnd(int minWidth, int minHeight) {
        // Only the drawn part is shown, e.g. a 1080 by 1700 draw into a 1080 by 1920 bitmap uses
        // the top 1700 rows.
        source.set(0, 0, Math.min(minWidth, bitmap.getWidth()), Math.min(minHeight, bitmap.getHeight()));
        // The guard in startAnimation means a second copy does not restart the animation.
        startAnimation();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public float getScaleDown() {
        // 1.0 asks for the copy at full size.
        return 1.0f;
    }

    private void startAnimation() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        // Accelerating, so the copy stays near full view at first and fades fastest at the end.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so stopRenderThread hides the
                // view too.
                finished = true;
                setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    public void stopRenderThread() {
        // Set before cancelling, so onDraw and onDrawViewBegin stop even if the animation never
        // started.
        finished = true;
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || finished) {
            return;
        }
        // Alpha falls from 255 to 0, e.g. progress 0.5 gives 128.
        int alpha = Math.round(255 * (1f - progress));
        // The copy grows by up to a fifth around the centre while it fades.
        float grow = 1f + 0.2f * progress;
        int w = Math.round(getWidth() * grow);
        int h = Math.round(getHeight() * grow);
        // At width 1000 and progress 0.5, w is 1100, so the copy spans -50 to 1050 and overflows
        // both sides equally.
        destination.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, source, destination, bitmapPaint);
        if (logo != null) {
            // A logo with no intrinsic size is drawn centred as a square a third of the view's
            // width.
            int lw = logo.getIntrinsicWidth() > 0 ? logo.getIntrinsicWidth() : getWidth() / 3;
            int lh = logo.getIntrinsicHeight() > 0 ? logo.getIntrinsicHeight() : lw;
            logo.setBounds((getWidth() - lw) / 2, (getHeight() - lh) / 2, (getWidth() + lw) / 2, (getHeight() + lh) / 2);
            logo.setAlpha(alpha);
            logo.draw(canvas);
        }
    }
}
