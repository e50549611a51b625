/*
 * Draws four PIN-entry dots, each an outlined ring with a fill whose size and opacity are animated
 * as digits arrive. The owning screen calls fillInCirclesFromBegining when a digit is typed, and
 * clearCircle or clearCircles when digits are removed. Each call edits the shared Circle list and
 * invalidates, and onDraw then renders each circle's current radius and alpha. Measurement
 * reserves room for the grown size so a dot is not clipped while it grows. The controller is only
 * read to build the spoken description.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;

import java.util.ArrayList;

public final class PinInputIcons extends View {
	

    /**
     * Holds per-dot state: the fill radius in pixels, the fill opacity from 0 to 1, and the
     * animator now driving them, if any.
     */
    private class Circle {
        float radius, alpha;
        ValueAnimator anim;

        public Circle(float radius) {
            this.radius = radius;
        }
	}
	
	public static final int ANIM_DURATION_GROW = 75;
	public static final int ANIM_DURATION_SHRINK = 150;
	private Paint donutPaint = new Paint(), fillPaint = new Paint();

	private Context context;
	private PinScreenViewController controller;

	private int dotSizeActive;
	private int dotSizePassive;
	private int dotSpace;
	private float dotStroke;

	//One circle per PIN digit
	private ArrayList<Circle> circles = new ArrayList<>();

    /**
     * Create a PinInputIcons view object.
     *
     * @param c            The Context in which this is running
     * @param color        The color for the donut and fill paint
     * @param pinScreen    The PinScreenViewController for this view
     */
	public PinInputIcons(Context c, int color, PinScreenViewController pinScreen) {
		super(c);
		
		this.context = c;
		this.controller = pinScreen;

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		setLayoutParams(param);
		
		dotSizePassive =  c.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size);
		// The grown size is 1.8 times the resting size, rounded, so a 10 px resting dot grows to
		// 18 px.
		dotSizeActive =  Math.round(dotSizePassive * 1.8f);
		dotSpace = c.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space);
		float r = dotSizePassive/2.0f ;
		

		fillPaint.setAntiAlias(true);
		fillPaint.setColor(color);
		
		donutPaint.setAntiAlias(true);
		donutPaint.setStyle(Paint.Style.STROKE);
		dotStroke = c.getResources().getDimension(R.dimen.gardafen_general_separator);
		donutPaint.setStrokeWidth(dotStroke);
		donutPaint.setColor(color);
		
		//Create 4 Circle objects for PIN fill animation
		for (int i = 0; i < 4; i++) {
			// Every dot starts at its resting radius with alpha 0, so only the rings show.
			circles.add(new Circle(r));
		}

		//Make this important so we can adjust contentDescription via getContentDescription()
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
	}

	public void setSizeXL() {
		dotSizePassive =  context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size_xl);
		dotSizeActive =  Math.round(dotSizePassive * 1.8f);
		dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space_xl);
		setViewDimension();

		float r = dotSizePassive/2.0f ;
		for (int i = 0; i < 4; i++) {
			circles.get(i).radius = r;
		}
	}

	public void setSizeNormal() {
		dotSizePassive =  context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size);
		dotSizeActive =  Math.round(dotSizePassive * 1.8f);
		dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space);
		setViewDimension();

		float r = dotSizePassive/2.0f ;
		for (int i = 0; i < 4; i++) {
			circles.get(i).radius = r;
		}

	}
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setViewDimension();
	}

	private void setViewDimension() {
		// With a resting size of 10 (grown 18), spacing 12 and stroke 1, the width is 4*18 + 3*12
		// + 2 = 110 and the height is 18 + 2 = 20.
		int w = circles.size() * dotSizeActive + (circles.size() - 1) * dotSpace + Math.round(2 * dotStroke);
		setMeasuredDimension(w, dotSizeActive + Math.round(2 * dotStroke));
	}

	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);

		for (int i = 0; i < circles.size(); i++) {
			Circle circle = circles.get(i);

			int itemWidth = dotSpace + dotSizeActive;
			float x = i * itemWidth + dotSizeActive / 2.0f;
			// The ring is inset by half the stroke so that its outer edge lies on the fill radius;
			// in the example above, the centers fall at x 9, 39, 69 and 99.
			canvas.drawCircle(x, dotSizeActive / 2.0f, circle.radius - dotStroke/2, donutPaint);
			fillPaint.setAlpha(Math.round(circle.alpha * 255));
			canvas.drawCircle(x, dotSizeActive / 2.0f, circle.radius, fillPaint);
		}
	}

	public void clearCircle(int i) {
		for (int j = 0; j < circles.size(); j++) {
			Circle circle = circles.get(j);

			if (circle.anim != null && circle.anim.isRunning()) {
				// Cancelling first stops an update listener from overwriting the reset values
				// below.
				circle.anim.cancel();
			}

            // Dots before index i stay fully filled, while i and every later dot return to resting
            // size and go empty, so clearCircle(2) leaves two filled dots.
            if (j < i) {
                circle.alpha = 1;
            }
            else {
                circle.radius = dotSizePassive /2f;
                circle.alpha = 0;
            }
        }

        invalidate();
    }

	public void clearCircles() {
		for (Circle circle : circles) {
			circle.alpha = 0;
		}

		invalidate();
	}

	public void fillInCirclesFromBegining(int i) {
		final Circle circle = circles.get(i);

		if (circle.anim != null && circle.anim.isRunning()) {
			circle.anim.cancel();
		}

		// In the grow phase, the radius rises from resting to grown size over 75 ms while alpha
		// follows the animated fraction from 0 to 1.
		circle.anim = ValueAnimator.ofFloat(dotSizePassive /2.0f, dotSizeActive /2.0f);
		circle.anim.setDuration(ANIM_DURATION_GROW);

		circle.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				circle.radius = (float) animation.getAnimatedValue();
				circle.alpha = animation.getAnimatedFraction();
				invalidate();
			}
		});
		circle.anim.start();

		// The end listener chains a 150 ms shrink back to resting size; alpha stays at 1, so the
		// dot remains filled.
		circle.anim.addListener(new Animator.AnimatorListener() {
			private boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// ValueAnimator also reports end after a cancel, so this flag keeps a cancelled
				// grow from starting the shrink.
				if (cancelled) {
					return;
				}
				// The shrink animator replaces circle.anim, so a later cancel from clearCircle
				// stops the shrink instead.
				circle.anim = ValueAnimator.ofFloat(dotSizeActive /2.0f, dotSizePassive /2.0f);
				circle.anim.setDuration(ANIM_DURATION_SHRINK);

				circle.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						circle.radius = (float) animation.getAnimatedValue();
						invalidate();
					}
				});
				circle.anim.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
				// A cancelled grow snaps back to resting size but keeps whatever alpha it had
				// reached.
				circle.radius = dotSizePassive /2.0f;
				invalidate();
			}
		});
	}

	@Override
	public CharSequence getContentDescription() {
		// With TalkBack on, a PIN length of 2 reads as "2 of 4 values". Once 4 digits are entered,
		// the confirmation count is read instead. A length of 0, or both fields full, falls back
		// to the plain field name.
		if (!ApiInstance.isAutomatedTesting &&
			ApiInstance.isTalkbackEnabled()) {
			if (controller.getPinNumberLength() > 0 && controller.getPinNumberLength() < 4) {
				return ApiInstance.activityHelper.getLocalizedString("Pin field, %s of 4 values entered", controller.getPinNumberLength());
			} else if (controller.getPinNumberLength() > 3 && controller.getPinConfirmationNumberLength() < 4) {
				return ApiInstance.activityHelper.getLocalizedString("Pin confirmation field, %s of 4 values entered", controller.getPinConfirmationNumberLength());
			} else {
				return ApiInstance.activityHelper.getLocalizedString("Pin field");
			}
		} else {
			return super.getContentDescription();
		}
	}

}
