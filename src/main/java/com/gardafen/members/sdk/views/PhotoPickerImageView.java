package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public final class PhotoPickerImageView extends ImageView {
	
	boolean previewImageSet;
    int color;
    int highlightColor;

    /**
     * Set background color as the provided color parameter value, detect touch actions and adjust background color accordingly.
     *
     * @param c Context.
     * @param marginRight provide right margin or not.
     * @param color background color.
     */
	public PhotoPickerImageView(Context c, boolean marginRight, int color) {
		super(c);
		
		// Zero width with weight 1 splits the row evenly between sibling pickers; the height is
		// replaced in onMeasure.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 200);
		layoutParams.weight = 1;
		
		if (marginRight) {
			float scale = getResources().getDisplayMetrics().density;
			// 20dp converted to pixels, e.g. 40px at density 2.
			layoutParams.rightMargin = Math.round(20 * scale);
		}
		
		setLayoutParams(layoutParams);

		this.color = color;
		highlightColor = ColorUtils.getHighlightColor(color);
		
		
		setBackgroundColor(color);
		
		resetPreviewPhoto();

		setContentDescription(ApiInstance.activityHelper.getLocalizedString("Add Photo Button.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setDefaultFocusHighlightEnabled(false);
		}
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces a square whose side is the measured width.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean fingerDown = event.getAction() == MotionEvent.ACTION_DOWN    || 
		                     event.getAction() == MotionEvent.ACTION_MOVE;
		// A focused view stays highlighted even after the finger lifts.
		boolean highlighted = isFocused() || fingerDown;

		highlight(highlighted);
		

		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		highlight(focused);
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	

	/**
	 * Helper that highlights the view. If a preview
	 * image is set, then the preview image's color changes. If a preview image
	 * is not set, then the view's background color is changed.
	 * 
	 * @param active whether the view should be highlighted
	 */
	private void highlight(boolean active) {
		if (previewImageSet) {
			if (active) {
				// With a photo the image is tinted instead, because the background is hidden
				// behind a center-cropped bitmap.
				setColorFilter(0x50FFFFFF);				
			} else {
				// An alpha of zero leaves the photo untinted.
				setColorFilter(0xFFFFFF);				
			}
		} else {
			if (active) {
				setBackgroundColor(highlightColor);
			} else {
				setBackgroundColor(color);
			}
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setScaleType(ScaleType.CENTER_CROP);
		super.setImageBitmap(bm);
		// Set after the bitmap so highlight() switches to tinting the image.
		previewImageSet = true;

		setContentDescription(ApiInstance.activityHelper.getLocalizedString("Add Photo Button, populated.") + " " +
				                     ApiInstance.activityHelper.getLocalizedString("Double tap to edit."));

	}
	
	public void resetPreviewPhoto() {
		setImageResource(R.drawable.icn_add_photo_white);
		// Restores the add icon, so highlight() goes back to recoloring the background.
		setScaleType(ScaleType.CENTER_INSIDE);
		previewImageSet = false;

		setContentDescription(ApiInstance.activityHelper.getLocalizedString("Add Photo Button.") + " " +
				                     ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
	}
	

	public boolean isPreviewImageSet() {
		return previewImageSet;
	}
	
}
