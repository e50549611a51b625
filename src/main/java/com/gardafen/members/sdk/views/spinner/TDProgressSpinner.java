/*
 * Draws an endless loading indicator: six filled circles orbit the view's centre and alternate
 * between two paints. init creates the paints, applies the light scheme and starts a repeating
 * animator. Each animator update stores the current angle and invalidates the view. onMeasure
 * sizes the ring from the measured height, and onDraw places the circles from the stored angle.
 * Detaching cancels the animator, and attaching restarts it when it is not running.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * Progress spinner used for long wait operations
 */

public class TDProgressSpinner extends View {

    /**
     * Scheme codes for setBackgroundColor; they pick paint colours and are not colour values
     * themselves.
     */
    public static final int BACKGROUND_LIGHT = 0;
    public static final int BACKGROUND_PURPLE = 1;
    public static final int BACKGROUND_DARK = 2;

    private int colorPurple = 0xff5C068C;
    private int colorBlue = 0xff00B5E2;
    private Paint paint1;
    private Paint paint2;
    private float angle;
    private float orbitRadius;
    private float circleRadius;
    private float center;
    /**
     * Angular step between neighbouring circles; six steps add up to about 2π, so the circles sit
     * evenly round the orbit.
     */
    private float offset = 1.047197551196597f;
    private ValueAnimator va;

    public TDProgressSpinner(Context context) {
        super(context);
        init();
    }

    public TDProgressSpinner(Context context, int background) {
        super(context);
        init();
        setBackgroundColor(background);
    }

    public TDProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Overrides View's method but reads the argument as one of the three scheme codes. Any other
     * value leaves both paints unchanged and never sets the view background.
     */
    @Override
    public void setBackgroundColor(int background) {
        switch (background) {
            case BACKGROUND_LIGHT:
                // brand specific colors
                paint1.setColor(ColorUtils.brandPrimaryColor(getContext()));
                paint2.setColor(ColorUtils.lightBlueColor(getContext()));
                break;
            case BACKGROUND_PURPLE:
                paint1.setColor(Color.WHITE);
                paint2.setColor(colorBlue);
                break;
            case BACKGROUND_DARK:
                paint1.setColor(Color.WHITE);
                paint2.setColor(0x80ffffff);
                break;
        }
    }

    private void init() {
        paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint2 = new Paint();
        paint2.setAntiAlias(true);

        // The paints must exist before this call, because it writes their colours.
        setBackgroundColor(BACKGROUND_LIGHT);

        // rotates spinner
        va = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        va.setInterpolator(new LinearInterpolator());
        va.setDuration(1050);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The angle sweeps 0 to 2π linearly every 1050 ms and repeats, so the wrap back to
                // 0 looks seamless.
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        va.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init already started the animator, so this only restarts it after a detach cancelled it.
        if (!va.isStarted()) {
            va.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        va.cancel();
        super.onDetachedFromWindow();
    }


    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the height is used, so the ring is centred at (h/2, h/2). For h = 100 the orbit
        // radius is 38.1 and the circle radius 11.85, reaching 49.95 from the centre and fitting
        // inside the height.
        float h = (float) getMeasuredHeight();
        circleRadius = h * 0.1185f;
        orbitRadius = h * 0.381f;
        center = h / 2.0f;
    }


    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float ox, oy;

        // circle 1
        ox = (float) (orbitRadius * Math.cos((double) angle));
        oy = (float) (orbitRadius * Math.sin((double) angle));
        // Each circle is drawn at the centre minus its vector, i.e. half a turn round. Each later
        // circle leads by one more offset step, and the paints alternate.
        canvas.drawCircle(center - ox, center - oy, circleRadius, paint1);

        // circle 2
        ox = (float) (orbitRadius * Math.cos((double) (angle + offset)));
        oy = (float) (orbitRadius * Math.sin((double) (angle + offset)));
        canvas.drawCircle(center - ox, center - oy, circleRadius, paint2);

        // circle 3
        ox = (float) (orbitRadius * Math.cos((double) (angle + 2*offset)));
        oy = (float) (orbitRadius * Math.sin((double) (angle + 2*offset)));
        canvas.drawCircle(center - ox, center - oy, circleRadius, paint1);

        // circle 4
        ox = (float) (orbitRadius * Math.cos((double) (angle + 3*offset)));
        oy = (float) (orbitRadius * Math.sin((double) (angle + 3*offset)));
        canvas.drawCircle(center - ox, center - oy, circleRadius, paint2);

        // circle 5
        ox = (float) (orbitRadius * Math.cos((double) (angle + 4*offset)));
        oy = (float) (orbitRadius * Math.sin((double) (angle + 4*offset)));
        canvas.drawCircle(center - ox, center - oy, circleRadius, paint1);

        // circle 6
        ox = (float) (orbitRadius * Math.cos((double) (angle + 5*offset)));
        oy = (float) (orbitRadius * Math.sin((double) (angle + 5*offset)));
        canvas.drawCircle(center - ox, center - oy, circleRadius, paint2);
    }

    // api specific spinner color overrides
    public void setColorScheme(Field field){
        // Dark is the default and stays for a null field and for any colour not matched below.
        setBackgroundColor(TDProgressSpinner.BACKGROUND_DARK);

        if (field == null) {
            return;
        } else if (field.color.equals("white") || field.color.equals("clear") || field.color.isEmpty()) {
            setBackgroundColor(TDProgressSpinner.BACKGROUND_LIGHT);
        } else if (field.color.equals("purple")) {
            // Purple gets the purple scheme unless primary and tertiary are both set and equal, in
            // which case dark stays.
            if (ApiInstance.primaryColor == null || ApiInstance.tertiaryColor == null ||
                    !ApiInstance.primaryColor.equals(ApiInstance.tertiaryColor)) {
                setBackgroundColor(TDProgressSpinner.BACKGROUND_PURPLE);
            }
        }
    }
}
