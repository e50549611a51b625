/*
 * Draws a vertical line joining the FormBullet views of a case's status timeline. Setup lets the
 * items container draw and configures the paint. onPushTransitionStart records the first and last
 * bullets, and onStart installs a drawing action at full opacity. During a pop transition the line
 * stays hidden until progress reaches the latest bullet start time found in onStartPopTransition.
 * After that it fades in as progress approaches 100.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormBullet;

public final class CaseDetailsViewController extends BaseViewController {

    public final static String NAME = "CaseDetailsViewController";
    /**
     * Holds the largest ViewTransition start among bullet tags; it starts at 0 and only grows.
     */
    private float bulletsSettledPointInPopTransition = 0.0f;
    private Paint linePaint;
    private View firstBulletPoint = null;
    private View lastBulletPoint = null;
    private Rect visibleRect;

    public CaseDetailsViewController() {
        super();
        linePaint = new Paint();
        visibleRect = new Rect();
    }

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        // The container must not skip drawing, otherwise its drawing action would never run.
        this.screenItemsContainer.setWillNotDraw(false);

        this.linePaint.setColor(0xAFBBC7);
        this.linePaint.setStyle(Paint.Style.STROKE);
        // 2.5 dp converted to pixels, e.g. a density of 2 gives a 5 px stroke.
        this.linePaint.setStrokeWidth(2.5f * mainAct.getResources().getDisplayMetrics().density);
        this.linePaint.setAntiAlias(true);

    }

    @Override
    public void onPushTransitionStart() {
        // On repeated calls the first bullet is kept because it is already set, while the last
        // bullet is overwritten by each pass.
        for (int i = 0; i < this.screenItemsContainer.getChildCount(); i++) {
            View item = this.screenItemsContainer.getChildAt(i);

            if (item instanceof FormBullet) {

                if (this.firstBulletPoint == null) {
                    // OK: We are selecting only the first bullet point
                    this.firstBulletPoint = item;
                }

                // OK: We are selecting only the last bullet point
                this.lastBulletPoint = item;

            }
        }
    }

    @Override
    public void onStartPopTransition() {
        // OK: Save the point at which this pop transition will become the time to display the timeline of statuses again

        for (int i = 0; i < this.screenItemsContainer.getChildCount(); i++) {
            View item = this.screenItemsContainer.getChildAt(i);

            if (item instanceof FormBullet) {
                Object tag = item.getTag();
                // Only bullets tagged with a ViewTransition affect the settled point.
                if (tag instanceof NavigationController.ViewTransition) {
                    NavigationController.ViewTransition vt = (NavigationController.ViewTransition) tag;
                    if (vt.start > this.bulletsSettledPointInPopTransition) {
                        this.bulletsSettledPointInPopTransition = vt.start;
                    }
                }
            }
        }
    }

    @Override
    public void onRefreshViewsInPopTransition(float forwardProgress) {

        // OK: Before or after?

        if (forwardProgress < this.bulletsSettledPointInPopTransition) {

            // OK: Before - hide it
            this.screenItemsContainer.drawableLinearLayoutAction = canvas -> {
                float alphaNormalized = 0.0f;
                drawStatusesLine(canvas, alphaNormalized);
            };

        } else {

            // OK: After
            float ratio = (100.0f - forwardProgress) / (100.0f - this.bulletsSettledPointInPopTransition);
            this.screenItemsContainer.drawableLinearLayoutAction = canvas -> {
                float alphaNormalized = 1.0f - ratio;
                drawStatusesLine(canvas, alphaNormalized);
            };

        }

        // The container redraws so the newly set action takes effect in this frame.
        this.screenItemsContainer.invalidate();


    }

    private void drawStatusesLine(Canvas canvas, float alphaNormalized) {
        // Maps 0–1 onto 0–255, e.g. 0.5 becomes 128.
        int alpha = Math.round(255 * alphaNormalized);
        linePaint.setAlpha(alpha);

        // The line's x position is half the bullet height plus the general horizontal margin.
        float x = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_bullet_height) / 2.0f + mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // visibleRect is reused as scratch; this first read gives the container's on-screen top.
        this.screenItemsContainer.getGlobalVisibleRect(this.visibleRect);

        // Container's top in screen coordinates, subtracted to get canvas-local positions
        float canvasOffset = this.visibleRect.top;

        float y1 = 0.0f;
        if (this.firstBulletPoint != null) {
            this.firstBulletPoint.getGlobalVisibleRect(this.visibleRect);
            y1 = this.visibleRect.centerY() - canvasOffset;
        }

        float y2 = 0.0f;
        if (this.lastBulletPoint != null) {
            this.lastBulletPoint.getGlobalVisibleRect(this.visibleRect);
            y2 = this.visibleRect.centerY() - canvasOffset;
        }
        // The scroll offset is added so the screen-based bullet centres line up with the
        // container's canvas when it is scrolled; a missing bullet leaves its end at the scroll
        // offset.
        if(this.rootScrollView != null){
            y1 = y1 + (float) rootScrollView.getScrollY();
            y2 = y2 + (float) rootScrollView.getScrollY();
        }
        canvas.drawLine(x, y1, x, y2, this.linePaint);
    }

    @Override
    public void onStart() {

        // OK: Let's draw line
        this.screenItemsContainer.drawableLinearLayoutAction = canvas -> {
            float alphaNormalized = 1.0f;
            drawStatusesLine(canvas, alphaNormalized);
        };

        this.screenItemsContainer.invalidate();

    }
}
