package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.ColorUtils;

import com.gardafen.members.sdk.utils.TDFonts;

public final class PinButtonDrawable extends StateListDrawable {
    /**
     * The color of the pin button.
     */
    public int color = Color.BLACK;

    private boolean drawBorder = true;
    private Paint solidPaint = new Paint();
    private Paint borderPaint;
    private Paint textPaint = new Paint();
    private float density;

    private String text;
    private Rect textBounds = new Rect();
    private float textWidth;

    /**
     * Construct a new PinButtonDrawable with the given color and text.
     *
     * @param c The Context in which this PinButtonDrawable is running
     * @param color   The color to use for the border and selected fill color of the drawable
     * @param text    The text to draw in the center of the drawable
     */
	public PinButtonDrawable(Context c, int color, String text) {
		Drawable fillDrawable = new ColorDrawable(Color.TRANSPARENT);
		// Registering a pressed state lets the drawable see and react to pressed states; the real
		// fill is painted in draw().
		addState(new int[] { android.R.attr.state_pressed }, fillDrawable);
		

		density = c.getResources().getDisplayMetrics().density;
		
		this.color = color;
		
		textPaint.setColor(color);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(TDFonts.lightFont().getTypeface());
		
		
		this.text = text;
	}

    /**
     * Construct a new PinButtonDrawable with the given color.  This object
     * will not have text drawn in the center.
     *
     * @param c          The Context in which this PinButtonDrawable is running
     * @param color      The color to use for the border and selected fill color of the drawable
     * @param drawBorder boolean representing whether or not to draw a border around this drawable
     */
	public PinButtonDrawable(Context c, int color, boolean drawBorder) {
		this (c, color, null);

		this.drawBorder = drawBorder;
	}
	
	@Override
	public void draw(Canvas canvas) {
	
		// The border paint is created on first draw because density is only known after
		// construction.
		if (drawBorder && borderPaint == null) {
			setBorderPaint();
		}
		
		if (!solidPaint.isAntiAlias()) {
			setSolidPaint();
		}
		
		int width = getBounds().width();		
		
		if (isPressed()) {
			// Pressed fill is 30% of the button color over white.
			solidPaint.setColor(ColorUtils.blendARGB(Color.WHITE, color, 0.3f));
			// The radius shrinks by half a stroke so the border stroke, one density wide, stays
			// inside the bounds.
			canvas.drawCircle(width / 2.0f, width / 2.0f, width / 2.0f - density / 2.0f, solidPaint);
		}
		
		if (drawBorder) {
			borderPaint.setColor(color);
			canvas.drawCircle(width / 2.0f, width / 2.0f, width / 2.0f - density / 2.0f, borderPaint);			
		}

		
		if (text != null) {
			float xOffset = (width - textWidth) / 2.0f;
			// Baseline that centers the text height vertically; assumes square bounds, as width is
			// used for both axes.
			float yOffset = width - (width - textBounds.height()) / 2.0f;
			
			canvas.drawText(text, xOffset, yOffset, textPaint);
		}
	}
	

    /**
     * Returns a boolean indicating whether or not this button is pressed.
     *
     * @return boolean indicating whether this button is pressed.
     */
	private boolean isPressed() {
		boolean pressed = false;
		for (int i = 0; i < getState().length; i++) {
			if (getState()[i] == android.R.attr.state_pressed) {
				pressed = true;
				break;
			}
		}
		
		return pressed;
	}
	

	private void setSolidPaint() {
		solidPaint.setAntiAlias(true);
	}
	
	private void setBorderPaint() {
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(density);
	}

	
	/**
	 * Does nothing when there is no text; it must be called before text is drawn, or width and
	 * bounds remain zero.
	 */
	public void setTextSize(float textSize){
		if (text != null) {			
			textPaint.setTextSize(textSize);
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			textWidth = textPaint.measureText(text);
			invalidateSelf();
		}
	}
	

}
