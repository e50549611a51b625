/*
 * Turns TDSpinner's six morphing balls into a pull-to-refresh indicator sized from a radius. While
 * the user pulls, setSpinnerProgress scales and fades the view. start sweeps the shape phase from
 * 1 to 0 while a repeating animator rotates the balls and redraws them each frame. stop cancels
 * that animator, and its end callback resets colours, phase and angles 150 ms later. cancel
 * shrinks the view to zero and sets a flag that blocks setSpinnerScale until start or a reset
 * clears it.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * swipe to refresh spinner
 */
final class TDRefreshSpinner extends TDSpinner {
    private ValueAnimator runningAnimator;
    private Animation.AnimationListener mListener;
    private float currentProgress;
    /**
     * These initialisers run after TDSpinner's constructor has called init, so they copy the
     * colours init assigned.
     */
    private int color1 = td_color_purple;
    private int color2 = td_color_blue;
    private int diameter;
    private boolean isCancelled;

    public TDRefreshSpinner(Context context, float radius) {
        super(context);
        // Pixel diameter; for example, radius 20 at density 2 gives 80.
        diameter = Math.round(radius * density * 2f);

        runningAnimator = ValueAnimator.ofFloat(0f, 360f);
        runningAnimator.setDuration(900);
        runningAnimator.setInterpolator(new LinearInterpolator());
        runningAnimator.setRepeatCount(ValueAnimator.INFINITE);
        runningAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both angles follow the fraction: at 0 they are -1, and at 0.5 they are -(1 -
                // 180) = 179.
                rAngle = rAngleCC = -(1f-animation.getAnimatedFraction()*360f);
                setShapes();
            }
        });
        runningAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling the animator also reaches this callback, so stop leads here, with the
                // reset delayed by 150 ms.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetSpinner();
                    }
                }, 150);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        setBackgroundLight();
    }

    public void setBackgroundDark(){
        color1 = Color.WHITE;
        // Dark mode drops the circular background and draws the main colour in white.
        setBackgroundResource(0);
        resetSpinner();
    }

    public void setBackgroundLight(){
        color1 = td_color_purple;
        setBackgroundResource(R.drawable.gardafen_circle_white);
        resetSpinner();
    }

    @Override
    public void setCurrentBlendedColor() {
        // Below phase 0.38 the colour moves from color2 to color1, and at 0.19 it is halfway.
        // start drives the phase from 1 toward 0, so this gradient shows near the end of that
        // sweep.
        if (shapePhase < 0.38f) {
            // create a gradient from color2 to color1
            currentBlendedColor = ColorUtils.blendColor(color2, color1, (shapePhase * 1.0f/0.38f));
        }else{
            currentBlendedColor = color1;
        }
    }

    /**
     * ball3 takes color2 and the rest take color1. setShapes then overwrites balls 1 and 5 with
     * the blended colour, which is color1 at phase 1.0.
     */
    private void resetSpinner(){
        ball0.shapePaint.setColor(color1);
        ball1.shapePaint.setColor(color1);
        ball2.shapePaint.setColor(color1);
        ball3.shapePaint.setColor(color2);
        ball4.shapePaint.setColor(color1);
        ball5.shapePaint.setColor(color1);

        isCancelled = false;
        shapePhase = 1.0f;
        rAngle = rAngleCC = 0.0f;
        setShapes();
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Scales the paths to the diameter instead of to density; for example, 80 × 0.007 × 1.0 =
     * 0.56.
     */
    @Override
    public float getLocalScale() {
        // scale relative to the spinner diameter
        return diameter * 0.007f * scale;
    }

    /**
     * Centres on the fixed diameter rather than on the view's width and height.
     */
    @Override
    public void postTranslateMatrix(float extraX, float extraY) {
        matrix.postTranslate(diameter / 2.0f + extraX, diameter / 2.0f + extraY);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    /**
     * Overrides View's hook and forwards to the listener with the View animation currently set,
     * which may be null.
     */
    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mListener != null) {
            mListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mListener != null) {
            mListener.onAnimationEnd(getAnimation());
        }
    }

    public void start(){
        isCancelled = false;
        setLayerType(View.LAYER_TYPE_NONE, null);
        // 250ms boom
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(250);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shapePhase = 1.0f - animation.getAnimatedFraction();
            }
        });
        va.start();
        runningAnimator.start();
    }

    private float getAlphaFromProgress(){
        // For progress 0.5 this gives alpha 0.4.
        return currentProgress / (float) 1.25;
    }

    public void setSpinnerProgress(float progress){
        currentProgress = progress;

        // alpha
        float alpha = 1.0f;
        // Progress of 1 or more means full size and full opacity. Below 1, progress 0.8 gives
        // alpha 0.64 and scale 0.8.
        if (progress < 1.0f){
            alpha = getAlphaFromProgress();
        }
        setAlpha(alpha);

        // scale
        float scale = 1.0f;
        if (progress < 1.0f){
            scale = progress;
        }
        setScaleX(scale);
        setScaleY(scale);
    }

    public void stop(){
        if (runningAnimator.isRunning()){
            runningAnimator.cancel();
        }
    }

    public void cancel(){
        isCancelled = true;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 150 ms
        ValueAnimator va = ValueAnimator.ofFloat(currentProgress, 0.0f);
        // Shrinks from the current progress to 0 over 150 ms. Scale, alpha and currentProgress
        // update together, so later calls start from the shrunken value.
        va.setDuration(150);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Object newProgress = animation.getAnimatedValue();
                if (newProgress != null && newProgress instanceof Float) {
                    setScaleX((Float) newProgress);
                    setScaleY((Float) newProgress);
                    currentProgress = (Float) newProgress;
                    setAlpha(getAlphaFromProgress());
                }
            }
        });
        va.start();
    }

    public void setSpinnerScale(float scale) {
        // Ignored while cancelled, so outside scale updates cannot undo the shrink.
        if (!isCancelled) {
            setScaleX(scale);
            setScaleY(scale);
        }
    }
}
