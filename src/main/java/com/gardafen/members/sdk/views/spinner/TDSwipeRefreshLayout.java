/*
 * A vertical gesture is tracked across onInterceptTouchEvent and onTouchEvent, which share downY
 * and dragging: the intercept claims the gesture once the finger has gone down past the touch
 * slop, and onTouchEvent then moves the spinner and fills its progress in step with the pull. A
 * release at or past the trigger distance calls setRefreshing(true) and then the refresh listener,
 * while a shorter release or a cancel makes the spinner cancel. setRefreshing keeps the spinner
 * parked and spinning until it is called with false. The spinner is created only in
 * onFinishInflate, so every method that uses it needs the layout inflated first.
 */
package com.gardafen.members.sdk.views.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * pull to refresh layout around a screen's scroll view: a downward drag while the content is at its
 * top pulls the TDRefreshSpinner down, and a release past the trigger distance starts the refresh
 */
public class TDSwipeRefreshLayout extends FrameLayout implements SwipeRefreshActions {
    /**
     * Both sizes are scaled by the screen density in the constructor: at density 2 the spinner is
     * round(20 * 2 * 2) = 80 px across and a refresh needs a 160 px pull.
     */
    private static final float SPINNER_RADIUS = 20f; // dp
    private static final float TRIGGER_DISTANCE = 80f; // dp

    private TDRefreshSpinner spinner;
    private final int touchSlop;
    private final float triggerDistance;
    private final int diameter;
    private Runnable onRefreshListener;
    private boolean refreshing;
    private boolean refreshEnabled = true;
    private boolean dragging;
    private float downY;

    public TDSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = TRIGGER_DISTANCE * density;
        diameter = Math.round(SPINNER_RADIUS * density * 2f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // added after the content so that it draws above it
        spinner = new TDRefreshSpinner(getContext(), SPINNER_RADIUS);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(diameter, diameter, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * The first child is taken as the content. A drag may begin only while the layout and refresh
     * are both enabled, no refresh is running, and the content cannot scroll further up, that is,
     * it sits at its top; with no child it never begins.
     */
    private boolean canStartDrag() {
        View content = getChildAt(0);
        return isEnabled() && refreshEnabled && !refreshing && content != null && !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartDrag()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move counts, because the difference must be positive and above
                // the slop; an upward move never claims the gesture.
                if (ev.getY() - downY > touchSlop) dragging = true;
                break;
            default:
                dragging = false;
        }
        // Returning true takes the gesture away from the content, so the rest of it is delivered
        // to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pull is measured from downY for every action, so on up it still holds the full
        // distance of the gesture.
        float pull = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true here keeps the later events of this gesture coming to this
                // layout.
                if (!canStartDrag()) return false;
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && pull <= touchSlop) return true;
                dragging = true;
                spinner.setVisibility(VISIBLE);
                spinner.setSpinnerScale(1f);
                // The progress grows past 1 on a longer pull, but the offset stops at the trigger
                // distance: at density 2, a 100 px pull gives progress 0.625 and offset 20 px, and
                // a 200 px pull gives 1.25 and the capped 80 px.
                spinner.setSpinnerProgress(pull / triggerDistance);
                spinner.setTranslationY(Math.min(pull, triggerDistance) - diameter);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return true;
                dragging = false;
                // The refreshing flag is set before the listener runs, so isRefreshing already
                // returns true inside the callback.
                if (pull >= triggerDistance) {
                    setRefreshing(true);
                    if (onRefreshListener != null) onRefreshListener.run();
                } else {
                    spinner.cancel();
                }
                return true;
            default:
                // Cancel and any other action end the drag, and the spinner is cancelled only if a
                // drag had actually begun.
                if (dragging) spinner.cancel();
                dragging = false;
                return true;
        }
    }

    @Override
    public void setBackgroundDark() {
        spinner.setBackgroundDark();
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // A call with the current state returns at once, so repeating true does not restart the
        // spinner and repeating false does not cancel it again.
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        if (refreshing) {
            spinner.setVisibility(VISIBLE);
            spinner.setSpinnerProgress(1f);
            // The spinner is parked at the offset that a full pull reaches, with its progress
            // full.
            spinner.setTranslationY(triggerDistance - diameter);
            spinner.start();
        } else {
            spinner.stop();
            spinner.cancel();
        }
    }

    @Override
    public void setOnRefreshListener(Runnable callback) {
        onRefreshListener = callback;
    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    @Override
    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    @Override
    public ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        return (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    @Override
    public void setMarginLayoutParams(ViewGroup.MarginLayoutParams params) {
        setLayoutParams(params);
    }
}
