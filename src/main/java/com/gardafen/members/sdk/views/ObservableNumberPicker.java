/*
 * A NumberPicker that reports a selection only once the value has settled. Each change restarts a
 * 500 ms delayed handler message, and changes made while the user's finger is down are held back
 * until it lifts. When the message fires, the listener is called only if the value differs from
 * lastOption, which is then set to the current value. Every TextView child added to the picker
 * gets the date-picker font.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

public final class ObservableNumberPicker extends NumberPicker implements
		NumberPicker.OnValueChangeListener {

	///////////////////////////////////////////////////////////////////////////////
	// TYPES
	///////////////////////////////////////////////////////////////////////////////

	private static final long ACTION_DELAY = 500;
	/**
	 * Message code used both to cancel pending requests and to recognize them in Mhandler.
	 */
	private static final int ACTION_REQUESTED = 100;

	///////////////////////////////////////////////////////////////////////////////
	// INTERFACE CLASSES
	///////////////////////////////////////////////////////////////////////////////

	public interface NumberPickerActionListener {
		void onValueSelected();
	}

	///////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	///////////////////////////////////////////////////////////////////////////////

	private int lastOption;
	/**
	 * True from any touch event other than ACTION_UP until the next ACTION_UP.
	 */
	private boolean isDragged;

	private NumberPickerActionListener listener;

	/**
	 * Created while the constructor runs, so its messages are handled on that thread's looper.
	 */
	private Handler handler = new Mhandler();
	private Message message;
	/**
	 * Set when the value changed during a drag; the delayed request then starts when the finger
	 * lifts.
	 */
	private boolean postTouchActionNeeded;

	///////////////////////////////////////////////////////////////////////////////
	// CTORS
	///////////////////////////////////////////////////////////////////////////////

	public ObservableNumberPicker(final Context context) {
		super(context);
		// The picker listens to its own value changes; a later setOnValueChangedListener call
		// would replace this listener.
		setOnValueChangedListener(this);
	}

	public ObservableNumberPicker(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOnValueChangedListener(this);
	}

	public ObservableNumberPicker(final Context context, final AttributeSet attrs,
								  final int defStyle) {
		super(context, attrs, defStyle);
		setOnValueChangedListener(this);
	}

	///////////////////////////////////////////////////////////////////////////////
	// LISTENERS
	///////////////////////////////////////////////////////////////////////////////

	public void setPosition(int position) {
		// lastOption is updated before setValue, so this programmatic value is not reported as a
		// user selection when a pending message fires.
		lastOption = position;
		setValue(lastOption);
	}

	public void setOnNumberPickerActionListener(final NumberPickerActionListener listener_) {
		listener = listener_;
	}

	///////////////////////////////////////////////////////////////////////////////
	// THE ACTUAL LOGIC
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onValueChange(NumberPicker view, int oldVal, int newVal) {

		if (!isDragged)
			setActionNeeded();
		else {
			postTouchActionNeeded = true;
		}
	}

	private void setActionNeeded() {
		// Removing pending messages first means only the last change within 500 ms survives; for
		// example, changes at 0, 200 and 400 ms lead to a single check at about 900 ms.
		handler.removeMessages(ACTION_REQUESTED);
		message = handler.obtainMessage(ACTION_REQUESTED, "hello");
		handler.sendMessageDelayed(message, ACTION_DELAY);
	}

	/**
	 * Mhandler is a Handler for the messages that are sent by the
	 * onValueChange() method. The Handler exists so that a message can be
	 * triggered after the user has stopped scrolling through the options for
	 * 500ms.
	 */
	public class Mhandler extends Handler {

		@Override
		public void handleMessage(final Message msg) {

			if (msg.what == ACTION_REQUESTED) {

				if (listener != null) {

					// If the value moved 3 to 4 and back to 3 before the message fired, it matches
					// lastOption again and no callback happens.
					if (lastOption != getValue()) {
						listener.onValueSelected();
					}
				}

				// Once the picker finishes callback, the last option is
				// overwritten with the new option that was selected.
				lastOption = getValue();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the finger ends dragging.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isDragged = false;
			// ACTION_CANCEL falls into the else branch, so after a cancelled gesture isDragged
			// stays true until the next ACTION_UP.
			if (postTouchActionNeeded) {
				setActionNeeded();
				postTouchActionNeeded = false;
			}
		} else
			isDragged = true;
		return super.onTouchEvent(event);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// Each addView overload applies the font after adding the child, so a TextView child gets
		// it whichever overload is used.
		setTextSize(child);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams layoutParams) {
		super.addView(child, layoutParams);
		setTextSize(child);
	}

	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
		setTextSize(child);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams layoutParams) {
		super.addView(child, index, layoutParams);
		setTextSize(child);
	}

	@Override
	public void updateViewLayout(View child, ViewGroup.LayoutParams layoutParams) {
		super.updateViewLayout(child, layoutParams);
	}

	private void setTextSize(View child){
		if (!(child instanceof TextView))
			return;
		TextView textView = (TextView)child;
		TDFont.setFont(textView, TDFonts.datePickerFont());
	}

	public void onConfigurationChanged(){
		if (getChildCount() == 0) {
		}
	}

	/**
	 * Names the picker for UI automation, which finds it by this content description.
	 */
	public void setAccessibilityMarker(String marker) {
		setContentDescription(marker);
	}
}
