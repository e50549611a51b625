/*
 * Draws three pairs of stroked arcs to the left and right of a centered square; they fade in one
 * after another and then fade out together, repeating as long as the view still has a parent. Each
 * of the three paints starts fully transparent and gets its own 650 ms fade-in, staggered by 400
 * ms. The end of the last fade-in starts a shared fade-out that also drives the SendIcon's shade
 * alpha. A separate 1400 ms accelerating animator raises that shade alpha from 0 to 255 in each
 * cycle, and stopShadeAlphaAnim can cancel it.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.gardafen.members.sdk.ApiInstance;

public class MicIndicator extends View{

    private Paint paint1;
    private Paint paint2;
    private Paint paint3;

    private int step1;
    private int step2;
    private int step3;

    private RectF rf;

    private ValueAnimator shadeAlphaAnim;
    private SendIcon sendIcon;

    public MicIndicator(Context context, SendIcon sendIcon_) {
        super(context);

        paint1 = new Paint();
        paint2 = new Paint();
        paint3 = new Paint();
        sendIcon = sendIcon_;

        setPaint(paint1);
        setPaint(paint2);
        setPaint(paint3);

        // Each arc pair is pushed outward by its step of 3, 6 or 9 dp, so at density 2.0 the pairs
        // sit 6, 12 and 18 px outside the base square.
        step1 = Math.round(ApiInstance.density * 3);
        step2 = Math.round(ApiInstance.density * 6);
        step3 = Math.round(ApiInstance.density * 9);

        rf = new RectF();

        // Animation begins as soon as the view is constructed, not when it is attached.
        startAnim();
    }

    public void stopShadeAlphaAnim(){
        // Only a running animator is cancelled and cleared; a finished one stays referenced.
        if (shadeAlphaAnim != null && shadeAlphaAnim.isRunning()) {
            shadeAlphaAnim.cancel();
            shadeAlphaAnim = null;
        }
    }

    private void setPaint(Paint p){
        // The stroke is 1.4 dp wide, and alpha 0 keeps the arcs invisible until their fade-in
        // runs.
        float px = ApiInstance.density * 1.4f;
        p.setAntiAlias(true);
        p.setColor(0xFF5B2F91);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(px);
        p.setAlpha(0);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // The sweep is 180 - 2 * angle, so the three pairs span 90, 60 and 40 degrees per side,
        // from inner to outer; resize scales the vertical growth, so outer rects grow less in
        // height than in width.
        drawArcs(canvas, 45, step1, .825f, paint1);
        drawArcs(canvas, 60, step2, .75f, paint2);
        drawArcs(canvas, 70, step3, .65f, paint3);
    }

    private void drawArcs(Canvas canvas, int angle, int step, float resize, Paint p){
        resetRect();
        // Example: a view 160 wide and 100 high with step 6 and resize .75 turns the base rect
        // 30..130 by 0..100 into 24..136 by -4.5..104.5.
        rf.set(rf.left - step, rf.top - step * resize, rf.right + step, rf.bottom + step * resize);
        // With start angles 270 + angle and 90 + angle, each sweep is centered on 0 degrees (right
        // side) or 180 degrees (left side); for angle 45 the arcs run 315 to 45 and 135 to 225.
        canvas.drawArc(rf, 270f + (float)angle, 180f - 2f * angle, false, p);
        canvas.drawArc(rf, 90f + (float)angle, 180f - 2f * angle, false, p);
    }

    private void resetRect(){
        float left = 0, top = 0, right, bottom;
        // Centers a square whose side equals the view height; the offset is half the spare width,
        // and it is negative when the view is taller than it is wide.
        float offset = (float)(getWidth() - getHeight()) / 2f;
        left = offset;
        right = (float)getHeight() + offset;
        bottom = (float)getHeight();
        rf.set(left, top, right, bottom);
    }

    private void startAnim(){

        startAnim(0, paint1, null);
        startAnim(400, paint2, null);
        // Only the third fade-in, the one that starts last, triggers the shared fade-out.
        startAnim(800, paint3, () -> {

                ValueAnimator animAlpha;

                animAlpha = ValueAnimator.ofFloat(1.0f, 0.0f);
                // The fade-out waits 250 ms after the last fade-in ends, then lowers all three
                // paints and the send icon's shade together over 400 ms.
                animAlpha.setDuration(400);
                animAlpha.setStartDelay(250);
                animAlpha.addUpdateListener(animation -> {

                    int alpha = Math.round(255f * (float) animation.getAnimatedValue());

                    paint1.setAlpha(alpha);
                    paint2.setAlpha(alpha);
                    paint3.setAlpha(alpha);

                    invalidate();
                    sendIcon.setShadeAlpha(alpha);
                });
                animAlpha.start();
                animAlpha.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The cycle restarts only if the view still has a parent when the fade-out
                        // ends, so a removed view stops looping.
                        if(getParent() != null)
                            startAnim();
                    }
                });
        });

        // The field is replaced in every cycle, so stopShadeAlphaAnim reaches only the most recent
        // shade animator.
        shadeAlphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        shadeAlphaAnim.setDuration(1400);
        shadeAlphaAnim.setInterpolator(new AccelerateInterpolator());
        shadeAlphaAnim.addUpdateListener(animation -> {
            int alpha = Math.round(255f * (float) animation.getAnimatedValue());
            sendIcon.setShadeAlpha(alpha);
        });
        shadeAlphaAnim.start();
    }

    private void startAnim(int delay, Paint p, Runnable onAnimationEnd){
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(650);
        anim.setStartDelay(delay);
        anim.addUpdateListener(valueAnimator -> {
            // Maps 0..1 to alpha 0..255; for example, an animated value of 0.5 gives alpha 128.
            int alpha = Math.round(255f * (float)valueAnimator.getAnimatedValue());
            p.setAlpha(alpha);
            invalidate();
        });
        anim.start();

        // The end listener is attached only when a callback is given.
        if (onAnimationEnd != null) {

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onAnimationEnd.run();
                }
            });
        }
    }
}
