/*
 * A RelativeLayout that, after its normal draw, draws itself a second time onto a Canvas supplied
 * by a ContentDrawEvents renderer, scaled to fit. setContentRendererView must be called first. It
 * registers a reDraw listener that sets needsRedraw and invalidates on the view's handler, and
 * draw then makes one copy per request.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class ContentRelativeLayout extends RelativeLayout {
    private ContentDrawEvents contentDrawEvents;
    private Activity activity;

    public boolean needsRedraw;

    public ContentRelativeLayout(Context context) {
        super(context);
        // A ViewGroup marked will-not-draw can have its own draw skipped, and then the override
        // below would never run.
        setWillNotDraw(false);
    }

    public ContentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

    }

    public ContentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (activity == null || !needsRedraw) {
            return;
        }
        if (contentDrawEvents == null || contentDrawEvents.isFinished()) {
            return;
        }
        Canvas newCanvas = contentDrawEvents.onDrawViewBegin();
        if(newCanvas != null) {
            // Example: a 1000-pixel-high target, a 2000-pixel view canvas and a scale-down of 1
            // give 0.5. The renderer is then told the size is half the view's width and height,
            // rounded up.
            float scaling = ((float) newCanvas.getHeight() / canvas.getHeight()) / contentDrawEvents.getScaleDown();
            if (scaling != 1.0f) newCanvas.scale(scaling, scaling);
            newCanvas.drawColor(Color.WHITE);
            super.draw(newCanvas);
            contentDrawEvents.onDrawViewEnd((int) Math.ceil(canvas.getWidth() * scaling), (int) Math.ceil(canvas.getHeight() * scaling));
        }
        // The flag is cleared even when no canvas was available, so only another reDraw call
        // starts a new copy.
        needsRedraw = false;
    }

    public void setContentRendererView(final ContentDrawEvents contentDrawEvents, Activity activity) {
        this.contentDrawEvents = contentDrawEvents;
        this.activity = activity;
        contentDrawEvents.setOnTextureViewReadyListener(new ContentDrawEvents.OnTextureViewReadyListener() {
            @Override
            public void reDraw() {
                // getHandler is null while the view is detached, and a redraw request made then is
                // dropped.
                if (getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            needsRedraw = true;
                            invalidate();
                        }
                    });
                }
            }
        });
    }
}
