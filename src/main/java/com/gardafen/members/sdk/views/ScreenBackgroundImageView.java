/*
 * Shows a center-cropped image at its parent's full height and, while needsRedraw is set, renders
 * its lower part into the canvas that a target BlurredTitleBarView supplies.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;

public final class ScreenBackgroundImageView extends FrameLayout  {
	
	private ImageView imageView;
	public boolean needsRedraw;
    public boolean doNotSetSize;
	private BlurredTitleBarView blurredTitleBarView;
	
	public ScreenBackgroundImageView(Context c, AttributeSet a) {
		super(c, a);		

		// A FrameLayout skips onDraw by default, and the capture below depends on it running.
		setWillNotDraw(false);

		imageView = new ImageView(c);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(imageView);
	}
	
	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		
		View parent = (View) getParent();

        // The parent must be a View that has already been measured.
        setMeasuredDimension(getMeasuredWidth(), parent.getMeasuredHeight());

	} 
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		imageView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (needsRedraw) {
			if (blurredTitleBarView == null || blurredTitleBarView.isFinished()) {
				return;
			}
			
			Canvas bitmapCanvas = blurredTitleBarView.onDrawViewBegin();
			
			if (bitmapCanvas != null) {
				// Clearing the flag before super.draw stops the nested draw, which calls onDraw
				// again, from capturing a second time; a null canvas leaves the flag set for the
				// next frame.
				needsRedraw = false;
				// With a height of 800 and a margin of 120, the canvas shifts up by 680, so rows
				// from 680 down land at the top of the bitmap.
				int translationY = getHeight() - getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin);
				bitmapCanvas.translate(0, -translationY);
				super.draw(bitmapCanvas);
				
				blurredTitleBarView.onDrawViewEnd();
			}
		}
	}
	
	public void setTarget(BlurredTitleBarView blurredTitleBarView) {
		this.blurredTitleBarView = blurredTitleBarView;
	}
	

	public void setColorFilter(int color) {
		imageView.setColorFilter(color);
	}

}
