/*
 * A circular chat button that draws either a mic bitmap or a send arrow through one shared matrix
 * and paint, so scaling, sliding and alpha apply to whichever icon is shown. Mic mode is possible
 * only when the controller is a ChatViewController. A mode change blends the circle fill between
 * COLOR_ACTIVE and COLOR_PASSIVE over 300 ms. A touch tints the button while pressed; on release
 * it checks for a network connection, plays a two-phase fly-out in send mode, and then fires the
 * click, or shows the controller's no-internet error when offline. While isAnimating is true,
 * touches are refused.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

public class SendIcon extends View {

    /**
     * The two ends of the fill blend used by setMicMode; only COLOR_ACTIVE is public.
     */
    private final static int COLOR_PASSIVE = 0xFF969696;
    public final static int COLOR_ACTIVE = 0xFF5B2F91;

    private Bitmap arrow;
    private Bitmap mic;
    private Paint circlePaint = new Paint();
    private Paint circleShadePaint;
    private RadialGradient circleShader;
    private Matrix arrowMatrix = new Matrix();
    private Paint arrowPaint = new Paint();
    private BaseChatViewController chatVC;

    /**
     * The resting fill color, which follows the blend animation and is restored after the pressed
     * tint.
     */
    private int currentColor = COLOR_PASSIVE;
    private boolean isAnimating;
    private boolean isMicMode = true;
    private boolean isMicModeAvailable = false; //only a ChatViewController supports mic mode
    /**
     * The running mode-switch animator; a new mode change cancels it, and its end listener sets it
     * to null.
     */
    private ValueAnimator va;

    public SendIcon(Context context, BaseChatViewController chatVC) {
        super(context);
        circleShadePaint = new Paint();

        this.chatVC = chatVC;
        isMicModeAvailable = chatVC instanceof ChatViewController;

        circlePaint.setAntiAlias(true);
        circlePaint.setColor(currentColor);
        circleShadePaint.setAntiAlias(true);
        circleShadePaint.setAlpha(0);

        arrow = BitmapFactory.decodeResource(getResources(), R.drawable.icn_send);
        mic = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic);

        ViewCompat.setAccessibilityDelegate(this, new SendAccessibilityDelegate(this));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2F;
        // The center and radius both use the width, so the circle is centered only when the view
        // is square.
        canvas.drawCircle(cx, cx, cx, circlePaint);
        drawCircleShader(canvas);

        if (isMicMode) {
            canvas.drawBitmap(mic, arrowMatrix, arrowPaint);
        } else {
            canvas.drawBitmap(arrow, arrowMatrix, arrowPaint);
        }
    }

    /**
     * Skips drawing while the shade alpha is 0. The gradient is built once, on the first visible
     * draw, from the size at that moment and is never rebuilt. The inner 55% of the radius is
     * transparent, and the color reaches full strength only at the edge.
     */
    private void drawCircleShader(Canvas canvas) {
        if (circleShadePaint.getAlpha() == 0) {
            return;
        }

        float cy = getHeight() / 2F;

        if (circleShader == null) {
            int[] colors = new int[] {
                    Color.TRANSPARENT,
                    0x505B2F91,
                    COLOR_ACTIVE
            };

            float[] positions = new float[] {
                    0.55f,
                    0.75f,
                    1f
            };

            circleShader = new RadialGradient(
                    getWidth() / 2F,
                    cy,
                    cy,
                    colors,
                    positions,
                    Shader.TileMode.MIRROR);

            circleShadePaint.setShader(circleShader);
        }

        canvas.drawCircle(getWidth() / 2F, cy, cy, circleShadePaint);
    }

    /**
     * Returns early with no animation when the requested mode equals the current one. Before that
     * check, the stored flag is cleared if mic mode is unavailable. Entering mic mode animates the
     * blend fraction from 0 to 1; leaving it animates from 1 to 0.
     */
    public void setMicMode(boolean isMicMode) {
        if (!isMicModeAvailable) {
            isMicMode = false;
        }

        if (this.isMicMode == isMicMode) {
            return;
        }

        if (va != null && va.isRunning()) {
            va.cancel();
        }

        this.isMicMode = isMicMode;

        if (isMicMode) {
            va = ValueAnimator.ofFloat(0, 1);
        } else {
            va = ValueAnimator.ofFloat(1, 0);
        }

        va.setDuration(300);
        va.start();
        // Set to true so that onTouchEvent ignores touches until this animator's end listener
        // clears the flag.
        this.isAnimating = true;

        va.addUpdateListener(animation -> {
            int newColor = ColorUtils.blendColor(COLOR_ACTIVE, COLOR_PASSIVE, (float) animation.getAnimatedValue());
            currentColor = newColor;
            circlePaint.setColor(newColor);
            invalidate();
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                va = null;
            }
        });
    }

    /**
     * Clamps the input to the range -10 to 15 and maps it to a scale of 1 + value/50, so the scale
     * runs from 0.8 to 1.3; for example, 10 gives 1.2. The icon is moved so the center is at the
     * origin, scaled, then moved back, so it grows about (cx, cx). This replaces any translation
     * left by the send animation.
     */
    public void setMicScale(float value) {
        if (value > 15) {
            value = 15F;
        } else if (value < -10) {
            value = -10F;
        }

        float scale = 1 + (value / 50);

        float cx = getWidth() / 2F;

        arrowMatrix.setTranslate(-cx, -cx);
        arrowMatrix.postScale(scale, scale);
        arrowMatrix.postTranslate(cx, cx);
        invalidate();
    }

    /**
     * Returns the icon to its original size and position by restoring the identity matrix.
     */
    public void resetMicScale() {
        arrowMatrix.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means the gesture is not consumed while any animation runs.
        if (isAnimating) {
            return false;
        }

        // Down and move apply the pressed tint and alpha 175; every other action restores the
        // resting fill and full alpha.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            circlePaint.setColor(0xFF9168C4);
            arrowPaint.setAlpha(175);
        } else {
            circlePaint.setColor(currentColor);
            arrowPaint.setAlpha(255);
        }

        // In send mode the fly-out starts before the click fires; in mic mode only the click
        // fires. When offline, it shows the error and returns true without firing the click.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (Misc.isNetworkAvailable(getContext())) {
                if (!isMicMode) {
                    sendAnimationPhase1();
                }
                callOnClick();
            } else {
                chatVC.displayNoInternetError();
                return true;
            }

            circlePaint.setColor(currentColor);
            arrowPaint.setAlpha(255);
        }

        invalidate();
        return true;
    }

    /**
     * Phase one slides the arrow up by 65% of the height while fading it out over 300 ms with
     * acceleration; at a height of 100 px it moves 65 px up. It uses a local animator, so
     * setMicMode cannot cancel it. When it ends, phase two starts and setMicMode(true) switches
     * the bitmap and starts the color blend.
     */
    private void sendAnimationPhase1() {
        ValueAnimator va = ValueAnimator.ofFloat(0, -getHeight() * 0.65F);
        va.setDuration(300);
        va.setInterpolator(new AccelerateInterpolator(1.1F));
        va.start();
        this.isAnimating = true;

        va.addUpdateListener(animation -> {
            arrowMatrix.setTranslate(0, (float) animation.getAnimatedValue());
            arrowPaint.setAlpha(
                    Math.round((1 - animation.getAnimatedFraction()) * 255));
            invalidate();
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sendAnimationPhase2();
                setMicMode(true);
            }
        });
    }

    /**
     * Phase two slides the icon from 65% of the height below its place back to rest while fading
     * it in, so the arrow leaves at the top and the new icon enters from the bottom. isAnimating
     * stays true across both phases and is cleared here at the end.
     */
    private void sendAnimationPhase2() {
        ValueAnimator va = ValueAnimator.ofFloat(getHeight() * 0.65F, 0);
        va.setDuration(300);
        va.setInterpolator(new DecelerateInterpolator(1.1F));
        va.start();

        va.addUpdateListener(animation -> {
            arrowMatrix.setTranslate(0, (float) animation.getAnimatedValue());
            arrowPaint.setAlpha(
                    Math.round(animation.getAnimatedFraction() * 255));
            invalidate();
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
    }

    /**
     * Also requires mic mode to be available, so it is false for controllers that are not a
     * ChatViewController.
     */
    public boolean isInMicMode() {
        return isMicModeAvailable && isMicMode;
    }

    /**
     * An alpha of 0 hides the gradient ring entirely, because drawCircleShader skips drawing.
     */
    public void setShadeAlpha(int alpha) {
        circleShadePaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * The spoken title is the content description followed by the localized word "button", so a
     * content description must be set before accessibility asks for the title; a disabled button
     * adds a hint that typing enables it.
     */
    private static class SendAccessibilityDelegate extends BaseAccessibilityDelegate<SendIcon> {

        public SendAccessibilityDelegate(SendIcon accessibleView) {
            super(accessibleView);
        }

        @Override
        protected String getTitlePrefix() {
            String localizedAppendix = StringUtils.localized("button");

            return String.format("%s %s",
                    getAccessibleView().getContentDescription().toString(),
                    localizedAppendix);
        }

        @Override
        protected String getTitleSuffix() {
            if (!getAccessibleView().isEnabled()) {
                return StringUtils.localized("Disabled. Type message to enable");
            }

            return null;
        }

        @Override
        protected String getLocalizedActionDescription() {
            return StringUtils.localized("Double tap to send");
        }
    }
}
