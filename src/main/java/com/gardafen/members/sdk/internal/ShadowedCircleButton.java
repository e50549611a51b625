/*
 * Builds a button from three stacked image views: a translucent shadow filling the frame, a 50 dp
 * circle tinted with the button color, and an icon centered on top. Touch handling tints the
 * circle with the pressed color while a finger is down or moving, restores the button color
 * otherwise, and fires the click listener on release. Both colors are kept in fields so each touch
 * event can switch between them.
 */
package com.gardafen.members.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;

public final class ShadowedCircleButton extends FrameLayout {

	private ImageView circle;
	private int buttonColor = 0;
	private int pressedColor = Color.LTGRAY;

	public ImageView icon;

	public ShadowedCircleButton( Context context , int iconDrawableId ) {
		super( context );

		int centerCircleSizeInDips = 50;

		// The frame is 100 dp square, twice the circle; at density 2.0 that is a 200 px frame
		// holding a 100 px circle.
		int buttonSize = getButtonSize( context );
		int circleSize = Math.round( centerCircleSizeInDips * context.getResources().getDisplayMetrics().density );

		this.setLayoutParams( new ViewGroup.LayoutParams( buttonSize , buttonSize ) );

		ImageView shadow = new ImageView( context );
		shadow.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT ) );
		shadow.setImageResource( R.drawable.icn_shadow_100 );
		shadow.setAlpha( 0.315f );

		this.addView( shadow );

		// Center circle
		circle = new ImageView( context );
		FrameLayout.LayoutParams innerCircleParams = new FrameLayout.LayoutParams( circleSize , circleSize );
		innerCircleParams.gravity = Gravity.CENTER;
		circle.setLayoutParams( innerCircleParams );
		circle.setImageResource( R.drawable.gardafen_circle_white );

		this.addView( circle );

		// Center icon
		icon = new ImageView( context );

		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT );
		iconParams.gravity = Gravity.CENTER;
		icon.setLayoutParams( iconParams );
		icon.setImageResource( iconDrawableId );

		this.addView( icon );
	}

	/**
	 * buttonColor is reapplied after every touch, so until this is called the circle gets a filter
	 * of 0 after a press.
	 */
	public void setButtonColor( int color ) {
		buttonColor = color;
		circle.setColorFilter( buttonColor );
	}

	public void setPressedColor( int color ) {
		pressedColor = color;
	}

	public static int getButtonSize( Context context ) {
		return Math.round( 100 * context.getResources().getDisplayMetrics().density );

	}

	public void setIconTint( int color ) {
		icon.setColorFilter( color );
	}

	@SuppressLint( "ClickableViewAccessibility" )
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// Returning true below claims every event, so this view keeps receiving the move and up
		// events of the gesture.
		if ( ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE ) {
			circle.setColorFilter( pressedColor );
		} else {
			circle.setColorFilter( buttonColor );
		}

		// The click fires on any up event, even when the finger has moved off the view before
		// release.
		if ( ev.getAction() == MotionEvent.ACTION_UP ) {
			this.callOnClick();
			circle.setColorFilter( buttonColor );
		}

		return true;
	}
}
