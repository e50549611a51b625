package com.gardafen.members.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opentok.android.BaseVideoRenderer;

/**
 * Shows the publisher's own video as a square preview in the video room. When the first frame
 * arrives the preview grows out of revealStartLocation (the launch button's place on screen) and
 * onStartDrawing runs. A tap on the preview is a click; a drag moves it inside its parent, and the
 * first move of a drag runs onStartDraggingEvent. It also keeps whether the control buttons
 * around it are hidden.
 */
public class PublisherViewVideoRenderer extends BaseVideoRenderer {

    // 120dp: the control buttons circle the preview's centre at 120dp, just outside its corners.
    private static final float VIEW_SIZE_DP = 120.0f;
    private static final int ANIM_DURATION_REVEAL = 600;
    private static final int ANIM_DURATION_HIDE = 400;

    public float[] revealStartLocation = {0, 0};
    public Runnable onStartDraggingEvent;

    private final View view;
    private final float viewSize;
    private final Runnable onStartDrawing;
    private final VideoEventListener videoEventListener;

    private boolean drawing;
    private boolean controlButtonsHidden;

    public PublisherViewVideoRenderer(Context context, Runnable onStartDrawing, VideoEventListener videoEventListener) {
        this.onStartDrawing = onStartDrawing;
        this.videoEventListener = videoEventListener;

        viewSize = VIEW_SIZE_DP * context.getResources().getDisplayMetrics().density;

        view = new View(context);
        // The waiting room's status text hands focus on to the preview by this id.
        view.setId(View.generateViewId());
        view.setBackgroundColor(Color.DKGRAY);
        view.setLayoutParams(new FrameLayout.LayoutParams(Math.round(viewSize), Math.round(viewSize)));
        view.setVisibility(View.INVISIBLE);
        view.setOnTouchListener(new DragListener(ViewConfiguration.get(context).getScaledTouchSlop()));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onFrame() {
        if (drawing) {
            return;
        }
        drawing = true;
        videoEventListener.onEvent(VideoEventListener.EventType.INFO, "PublisherViewVideoRenderer: first frame");

        // Grow the preview out of the launch button's location.
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        view.setPivotX(revealStartLocation[0] - viewLocation[0]);
        view.setPivotY(revealStartLocation[1] - viewLocation[1]);
        view.setScaleX(0.0f);
        view.setScaleY(0.0f);
        view.setVisibility(View.VISIBLE);
        view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(ANIM_DURATION_REVEAL);

        onStartDrawing.run();
    }

    public float getViewSize() {
        return viewSize;
    }

    public boolean areControlButtonsHidden() {
        return controlButtonsHidden;
    }

    public void setControlButtonsHidden(boolean hidden) {
        controlButtonsHidden = hidden;
    }

    /** Fades the preview out and then removes it from the layout. */
    public void hideView() {
        view.animate().alpha(0.0f).setDuration(ANIM_DURATION_HIDE).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    private class DragListener implements View.OnTouchListener {

        private final int touchSlop;
        private float downX;
        private float downY;
        private float startTranslationX;
        private float startTranslationY;
        private boolean dragging;

        DragListener(int touchSlop) {
            this.touchSlop = touchSlop;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startTranslationX = v.getTranslationX();
                    startTranslationY = v.getTranslationY();
                    dragging = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        if (onStartDraggingEvent != null) {
                            onStartDraggingEvent.run();
                        }
                    }
                    if (dragging) {
                        ViewGroup parent = (ViewGroup) v.getParent();
                        float maxX = parent.getWidth() - viewSize;
                        float maxY = parent.getHeight() - viewSize;
                        v.setTranslationX(Math.max(0, Math.min(maxX, startTranslationX + dx)));
                        v.setTranslationY(Math.max(0, Math.min(maxY, startTranslationY + dy)));
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        v.performClick();
                    }
                    return true;

                default:
                    return true;
            }
        }
    }
}
