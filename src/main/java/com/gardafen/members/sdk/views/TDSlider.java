/*
 * Implements a stepped slider form field. The number of options sets a step size over the SeekBar
 * range, and drags and accessibility scrolls are snapped to the nearest step by an animation.
 * onDraw never calls the superclass, so it paints its own track, one dot per option, and a thumb.
 * It chooses what to paint from the progress, valueInitialized and errorStatus. getFieldValue and
 * getFieldScore map the progress back to an option and report null or 0 until a value is chosen.
 * Configuration changes recompute every density-based size and refit the label text.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldScoreHandler;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class TDSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, FieldScoreHandler, FieldValueHandler {
	private OnSeekBarProgressChangeListener onSeekBarProgressChangeListener;
	Context context;
	Field field;
	private int seekBarTopMargin;
	private int padding;
	private int thumbOffset;
	Paint paintFilledInGray = new Paint();
	Paint paintFilledInYellow = new Paint();
	Paint paintFilledInWhite = new Paint();
	Paint thumbCenterCircle = new Paint();
	Paint thumbOutline = new Paint();
	Paint seekbarPaint = new Paint();
	Paint paintLabels = new Paint();
	/**
	 * Placeholder only; the constructor replaces it with a value derived from the option count.
	 */
	int stepSize = 33;
	int baseAnimationDuration = 400;
	/**
	 * False means nothing is chosen yet: onDraw shows only grey dots and no thumb, and the value
	 * and score getters return null and 0.
	 */
	boolean valueInitialized;
	/**
	 * Set from outside through setErrorStatus and cleared when the user starts dragging; while
	 * true, onDraw paints the yellow error track and isValid returns false.
	 */
	boolean errorStatus = false;
	private LinearLayout.LayoutParams layoutParams;

	public TDSlider(Context context, Field field) {
		super(context);
		this.context = context;
		this.field = field;
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams();
		setPadding();
		setThumbOffset();
		// Fields flagged TDFieldOptionDefaultEmpty start without a selection even though progress
		// sits at 0.
		if (field.params.contains("TDFieldOptionDefaultEmpty")) {
			valueInitialized = false;
		} else {
			valueInitialized = true;
		}

		// Integer division over the default SeekBar maximum of 100. With four options, 100 / 3
		// gives a step of 33, so the stops fall at 0, 33, 66 and 99. This needs at least two
		// options.
		stepSize = Math.round(getMax() / (field.options.size() - 1));
		setKeyProgressIncrement(stepSize);

		setOnSeekBarChangeListener(this);
		// Hides the stock progress drawable; the track is painted in onDraw instead.
		getProgressDrawable().setAlpha(0);
		setupPaintVariables();
		setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
	}

	private void setThumbOffset() {
		thumbOffset = Math.round(16 * ApiInstance.density);
		setThumbOffset(thumbOffset);
	}

	private void setPadding() {
		padding = Math.round(16 * ApiInstance.density);
		setPadding(padding, 0, padding, 0);
	}

	/**
	 * Takes a raw progress value, not an option index, and animates to the step nearest to it.
	 */
	public void setValue(int value) {
		animateToSteppedProgress(value);
	}

	@Override
	public void setFieldValue(Object value) {
		return;
	}

	public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener onSeekBarProgressChangeListener) {
		this.onSeekBarProgressChangeListener = onSeekBarProgressChangeListener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
		if (onSeekBarProgressChangeListener != null) {
			onSeekBarProgressChangeListener.onProgressChanged(seekBar, i);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Touching the slider counts as making a choice and clears any error shown.
		if (valueInitialized == false) {
			valueInitialized = true;
		}
		errorStatus = false;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// On release, the thumb glides from wherever it was dropped to the nearest stop.
		animateToSteppedProgress(getProgress());
	}

	private int returnClosestSteppedValue(int value) {
		// For example, with a step of 33, 50 / 33 ≈ 1.52 rounds to 2, giving 66.
		return Math.round((float) value / (float) stepSize) * stepSize;
	}

	public void animateToProgress(int progress) {
		// Any animated move, including one started by code, counts as a chosen value.
		valueInitialized = true;

		int oldValue = getProgress();
		int newValue = progress;

		// The last stop computed from the step (99 for a step of 33) is pushed to 100 so the thumb
		// reaches the end of the track.
		if (newValue == 99) {
			newValue = 100;
		}

		int count = oldValue - newValue;
		if (count < 0) {
			count = count * -1;
		}
		// The duration scales with distance in half-steps. Moving from 0 to 33 with a step of 33
		// gives 33 / 16 × 400 ≈ 825 ms, because stepSize / 2 is integer division.
		long durationAmount = (long) ((double) count / (stepSize / 2) * baseAnimationDuration);
		ValueAnimator valueAnimator = android.animation.ValueAnimator.ofInt(oldValue, newValue);
		valueAnimator.setDuration(durationAmount);
		valueAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int v = (Integer) animation.getAnimatedValue();
				setProgress(v);
			}
		});
		valueAnimator.start();
	}

	public void animateToSteppedProgress(int progress) {
		//Rounding up or down to the nearest stepped value
		progress = returnClosestSteppedValue(progress);
		animateToProgress(progress);
	}

	/**
	 * Centres each option's text under its stop, shifted by thumbOffset and leftRightMargin. It
	 * also applies a pending preselected option once, as described below.
	 */
	public void drawSeekbarLabels(Field field, Canvas c, int top) {
		float startMargin = padding;
		float endMargin = padding;
		float usableWidth = getWidth() - startMargin - endMargin;
		for (int optionIndex = 0; optionIndex < field.options.size(); optionIndex++) {
			FieldOption fieldOption = field.options.get(optionIndex);
			int actualStepValue = stepSize * optionIndex;
			//Rounding up or down to the nearest stepped value
			actualStepValue = returnClosestSteppedValue(actualStepValue);
			float offset = (float) thumbOffset;
			offset += (float) (actualStepValue / (double) getMax() * usableWidth);
			float x = offset + leftRightMargin();
			float y = top;
			c.drawText(fieldOption.text, x, y, paintLabels);

			// A preselected option is consumed: the slider animates to it and its flag is cleared,
			// so later redraws do not animate again.
			if (fieldOption.selected) {
				valueInitialized = true;
				animateToSteppedProgress(stepSize * optionIndex);
				fieldOption.selected = false;
			}
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float startMargin = padding;
		float endMargin = padding;
		float usableWidth = getWidth() - startMargin - endMargin;
		int viewHeight = getHeight();
		// This is the thumb centre in pixels, scaled by getMax. It matches the x positions of the
		// option dots below.
		int movingThumbPointX = (int) (thumbOffset + (getProgress() / (double) getMax()) * usableWidth);
		float thumbCenterY = viewHeight / 2f;
		float smallCircleRadius = (float) (viewHeight / 6.0);
		float lightBlueRadius = (float) (viewHeight / 3.0);
		float thumbOutlineRadius = (float) (viewHeight / 5.0);
		// This fill end is scaled by 100 rather than getMax, so it follows the thumb only while
		// the maximum is 100.
		float thumbXPosition = ((getProgress() / 100f) * usableWidth);

		// Normally the track is thick and coloured up to the thumb and thin and grey after it. In
		// error state, only a yellow bar from the thumb onward is drawn.
		if (!errorStatus) {
			canvas.drawRect(getLeft(), viewHeight / 2.0f - 3 * ApiInstance.density, getLeft() + thumbXPosition, viewHeight / 2.0f + 3 * ApiInstance.density, seekbarPaint);
			canvas.drawRect(getLeft() + thumbXPosition, viewHeight / 2.0f - 1.5f * ApiInstance.density, getRight() - (getThumbOffset() * 2), viewHeight / 2.0f + 1.5f * ApiInstance.density, paintFilledInGray);
		} else {
			canvas.drawRect(getLeft() + thumbXPosition, viewHeight / 2.0f - 3 * ApiInstance.density, getRight() - (getThumbOffset() * 2), viewHeight / 2.0f + 1.5f * ApiInstance.density, paintFilledInYellow);
		}


		for (int i = 0; i < field.options.size(); i++) {
			int actualStepValue = stepSize * i;
			float x = (thumbOffset + (int) (usableWidth * (actualStepValue / (double) getMax())));
			// A dot exactly at the progress gets a ring plus a small centre, dots already passed
			// are filled large, and the rest are small and grey. At progress 100 with a step of
			// 33, the last dot at 99 takes the passed style.
			if (getProgress() == stepSize * i && valueInitialized) {
				canvas.drawCircle(x, thumbCenterY, thumbOutlineRadius, thumbOutline);
				canvas.drawCircle(x, thumbCenterY, smallCircleRadius, thumbCenterCircle);
			} else if (getProgress() >= stepSize * i && valueInitialized) {
				canvas.drawCircle(x, thumbCenterY, thumbOutlineRadius, thumbCenterCircle);
			} else {
				canvas.drawCircle(x, thumbCenterY, smallCircleRadius, paintFilledInGray);
			}

			if (errorStatus) {
				canvas.drawCircle(x, thumbCenterY, thumbOutlineRadius, paintFilledInYellow);
			}
		}

		// The thumb is drawn last, on top of the dots: a coloured ring, a white fill over it and a
		// small coloured centre.
		if (valueInitialized) {
			canvas.drawCircle(movingThumbPointX, thumbCenterY, lightBlueRadius, thumbOutline);
			canvas.drawCircle(movingThumbPointX, thumbCenterY, lightBlueRadius, paintFilledInWhite);
			canvas.drawCircle(movingThumbPointX, thumbCenterY, smallCircleRadius, thumbCenterCircle);
		}
	}

	private void setupPaintVariables() {
		String color = "lightBlue";
		// A null or empty field colour falls back to lightBlue; that colour is shared by the ring,
		// centre, filled track and labels.
		if (field.color != null && !field.color.isEmpty()) {
			color = field.color;
		}
		int currentColor = ColorUtils.colorForColorString(context, color);

		thumbOutline.setStyle(Paint.Style.STROKE);
		setThumbOutlineThickness();

		thumbOutline.setColor(currentColor);
		thumbOutline.setAntiAlias(true);

		thumbCenterCircle.setStyle(Paint.Style.FILL_AND_STROKE);
		thumbCenterCircle.setColor(currentColor);
		thumbCenterCircle.setAntiAlias(true);

		paintFilledInGray.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFilledInGray.setColor(ColorUtils.colorForColorString(context, "gray"));
		paintFilledInGray.setAntiAlias(true);

		paintFilledInYellow.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFilledInYellow.setColor(ColorUtils.errorYellowColor(context));
		paintFilledInYellow.setAntiAlias(true);

		paintFilledInWhite.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFilledInWhite.setColor(ColorUtils.colorForColorString(context, "white"));
		paintFilledInWhite.setAntiAlias(true);

		seekbarPaint.setColor(currentColor);
		seekbarPaint.setAntiAlias(true);

		paintLabels.setColor(currentColor);
		paintLabels.setTextAlign(Paint.Align.CENTER);
		paintLabels.setAntiAlias(true);

		setTextSize();
	}

	private FieldOption getCurrentFieldOption() {
		// Maps progress to an option index by truncating division. With four options, progress 100
		// gives 4 × 99 / 100 = 3, progress 33 gives 4 × 32 / 100 = 1, and progress 0 gives -4 /
		// 100 = 0.
		int index = field.options.size() * (getProgress() - 1) / getMax();
		return field.options.get(index);
	}

	@Override
	public int getFieldScore() {
		// Before a selection exists, the score is 0 whatever the progress is.
		if (!valueInitialized) {
			return 0;
		}

		if (field.options.size() > 0) {
			return getCurrentFieldOption().score;
		} else {
			return getProgress();
		}
	}


	@Override
	public Object getFieldValue() {
		// With no options, the raw progress is returned as the value.
		if (!valueInitialized) {
			return null;
		}

		if (field.options.size() > 0) {
			return getCurrentFieldOption().value;
		} else {
			return getProgress();
		}
	}

	@Override
	public void conditionalFieldAction() {

	}

	@Override
	public Field getField() {
		return field;
	}

	private boolean isValueInitialized() {
		return valueInitialized;
	}

	/**
	 * A slider is valid only when a value has been chosen and no error is flagged.
	 */
	public boolean isValid() {
		return isValueInitialized() && !errorStatus;
	}

	public void setErrorStatus() {
		errorStatus = true;
	}

	@Override
	public void onConfigurationChanged() {
		setLayoutParams();
		setPadding();
		setThumbOffset();
		setThumbOutlineThickness();
		setTextSize();
	}

	private void setThumbOutlineThickness() {
		thumbOutline.setStrokeWidth(2 * ApiInstance.density);
	}

	private void setTextSize() {
		TDFont fontToSet = TDFonts.sliderOptionFont();
		float size = fontToSet.getSize();
		TDFont.setFont(paintLabels, fontToSet);
		// Without a parent the view has no width yet, so the font stays at its configured size and
		// is not shrunk.
		if (getParent() == null) {
			return;
		}
		// Shrinks the label text one unit at a time until doLabelsFit passes, stopping at a floor
		// of 15.
		while (!doLabelsFit()) {
			if (size <= 15) {
				break;
			}
			size--;
			paintLabels.setTextSize(size);
		}
		if (getParent() != null) {
			((View) getParent()).invalidate();
		}
	}

	/**
	 * Records each label's centre x and half width at the current paint size. It then checks the
	 * gaps at the left edge, between neighbours and at the right edge.
	 */
	private boolean doLabelsFit() {
		float startMargin = padding;
		float endMargin = padding;
		float usableWidth = getWidth() - startMargin - endMargin;
		float[][] labelCoordinates = new float[field.options.size()][2];
		for (int optionIndex = 0; optionIndex < field.options.size(); optionIndex++) {
			FieldOption fieldOption = field.options.get(optionIndex);
			int actualStepValue = stepSize * optionIndex;
			//Rounding up or down to the nearest stepped value
			actualStepValue = returnClosestSteppedValue(actualStepValue);
			float offset = (float) thumbOffset;
			offset += (float) (actualStepValue / (double) getMax() * usableWidth);
			float x = offset + leftRightMargin();
			labelCoordinates[optionIndex][0] = x;
			float labelWidth = paintLabels.measureText(fieldOption.text);
			float offsetFromCoordinateCenter = labelWidth / 2.0f;
			labelCoordinates[optionIndex][1] = offsetFromCoordinateCenter;
		}

		// The loop runs one step past the last option so the right edge can be checked.
		// Neighbouring labels must be 10 px apart, and the outer labels 5 px from the edges.
		for (int i = 0; i < field.options.size() + 1; i++) {
			float point = 5;
			if (i == 0) {
				if (labelCoordinates[i][0] - labelCoordinates[i][1] - point < 0) {
					return false;
				}
			} else if (i == field.options.size()) {
				// The right limit is the view width plus both side margins.
				if (getWidth() + leftRightMargin() * 2 - (labelCoordinates[field.options.size() - 1][0] + labelCoordinates[field.options.size() - 1][1]) - point < 0) {
					return false;
				}
			} else {
				if (labelCoordinates[i][0] - labelCoordinates[i][1] - (labelCoordinates[i - 1][0] + labelCoordinates[i - 1][1]) - point * 2 < 0) {
					return false;
				}
			}
		}
		return true;
	}

	public int leftRightMargin() {
		return Math.round(15 * ApiInstance.density);
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	private void setLayoutParams() {
		// The view is 32 dp high. Its top margin uses scaledDensity, so it grows with the user's
		// font scale, while the side margins use density.
		int sliderSize = Math.round(32 * ApiInstance.density);
		layoutParams.height = sliderSize;

		seekBarTopMargin = Math.round(20 * ApiInstance.scaledDensity);

		layoutParams.setMargins(leftRightMargin(), seekBarTopMargin, leftRightMargin(), 0);

		setLayoutParams(layoutParams);
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		boolean ret = super.performAccessibilityAction(action, arguments);
		// The first forward scroll on an empty slider selects the first stop instead of skipping
		// past it.
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
			if (!isValueInitialized()) {
				animateToSteppedProgress(0);
			} else {
				animateToSteppedProgress(getProgress() + stepSize);
			}
		} else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
			// Stepping back from 0 targets -33. SeekBar clamps progress to its range, so the thumb
			// stays at 0.
			animateToSteppedProgress(getProgress() - stepSize);
		}
		return ret;
	}

	@Override
	public void sendAccessibilityEvent(int eventType) {
		if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
			if (isValueInitialized()) {
				String instructionsString = ApiInstance.activityHelper.getLocalizedString("Use volume keys to change selection.");
				// The position is progress / step + 1 out of 100 / step + 1. At progress 100 with
				// a step of 33, this reads option 4 of 4.
				String selectionIndexString = ApiInstance.activityHelper.getLocalizedString("Option %s of %s.", (getProgress() / stepSize) + 1, Math.round(100 / stepSize) + 1) + " ";
				String value = ApiInstance.activityHelper.getLocalizedString("Value") + ": " + getFieldValue().toString().replaceAll("_", " ") + ". ";
				String seekbarString = ApiInstance.activityHelper.getLocalizedString("Seekbar.") + " ";
				String string = seekbarString + value + selectionIndexString + instructionsString;
				announceForAccessibility(string);
			} else {
				String instructionsString = ApiInstance.activityHelper.getLocalizedString("Press volume up to make a selection.");
				String seekbarString = ApiInstance.activityHelper.getLocalizedString("Seekbar.") + " ";
				String currentSelection = ApiInstance.activityHelper.getLocalizedString("No selection.") + " ";
				String string = seekbarString + currentSelection + instructionsString;
				announceForAccessibility(string);
			}
		} else {
			super.sendAccessibilityEvent(eventType);
		}
	}
}
