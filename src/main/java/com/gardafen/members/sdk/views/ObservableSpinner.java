/*
 * A Spinner that reports its own opening and closing to an OnSpinnerEventsListener, refuses to
 * open for fields with TDFieldOptionLocked, and opens as soon as it gains focus in touch mode.
 * Opening through performClick also clears the activity's error display. Closing is not detected
 * here: performClosedEvent must be called from outside to reset the opened flag and notify the
 * listener. Accessibility scroll actions step the selection, and accessibility focus triggers a
 * spoken hint.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.data.Field;

public final class ObservableSpinner extends Spinner {

	///////////////////////////////////////////////////////////////////////////////
	// TYPES
	///////////////////////////////////////////////////////////////////////////////

	public interface OnSpinnerEventsListener {

		void onSpinnerOpened();

		void onSpinnerClosed();
	}

	///////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	///////////////////////////////////////////////////////////////////////////////

	private ActivityBase activity;
	private Field field;

	private OnSpinnerEventsListener mListener;
	/**
	 * True from performClick until performClosedEvent; hasBeenOpened returns it.
	 */
	private boolean mOpenInitiated = false;

	///////////////////////////////////////////////////////////////////////////////
	// CTOR
	///////////////////////////////////////////////////////////////////////////////

	public ObservableSpinner(ActivityBase activity_, final int mode, Field field_) {
		super(activity_, mode);
		activity = activity_;
		field = field_;

		setFocusable(true);
		// Focusable in touch mode so that a tap first gives focus, which onFocusChanged turns into
		// an open.
		setFocusableInTouchMode(true);

		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
	}

	///////////////////////////////////////////////////////////////////////////////
	// OVERRIDES
	///////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {

		// For locked fields the base onFocusChanged is skipped as well, so the focus change is not
		// passed to Spinner.
		if (field.params.contains("TDFieldOptionLocked")) {
			return;
		}

		if (hasFocus && isInTouchMode()) {
			// Gaining focus by touch opens the dropdown at once, so a single tap both focuses and
			// opens it.
			performClick();
		}
		super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean performClick() {

		if (field.params.contains("TDFieldOptionLocked")) {
			return false;
		}

		// The flag and the listener callback run before the base class handles the click.
		mOpenInitiated = true;
		if (mListener != null) { mListener.onSpinnerOpened(); }

		activity.hideError();
		return super.performClick();
	}

	///////////////////////////////////////////////////////////////////////////////

	public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
		mListener = onSpinnerEventsListener;
	}

	public void performClosedEvent() {
		mOpenInitiated = false;
		if (mListener != null) { mListener.onSpinnerClosed(); }
	}

	public boolean hasBeenOpened() {
		return mOpenInitiated;
	}

	public void forceCloseDropdown() {
		// Calls the detach hook directly, in which Spinner dismisses a popup that is showing; the
		// view itself stays attached.
		onDetachedFromWindow();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// ACCESSIBILITY
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		boolean flag = super.performAccessibilityAction(action, arguments);

		// Example: with 5 items and position 4 selected, scroll forward does nothing; with
		// position 2 selected, it moves to 3.
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && getSelectedItemPosition() + 1 < getCount())
			setSelection(getSelectedItemPosition() + 1);
		else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && getSelectedItemPosition() > 0)
			setSelection(getSelectedItemPosition() - 1);
		else if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
			// The hint is posted 100 ms later, and false is returned for focus whatever the base
			// class reported.
			activity.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {

					if (field.title != null && !field.title.isEmpty())
						announceForAccessibility("Double tap to change " + field.title + " dropdown selection.");
					else
						announceForAccessibility("Double tap to change dropdown selection.");
				}
			}, 100);
			return false;
		}

		return flag;
	}

	@Override public void sendAccessibilityEvent(int eventType) {
		// Selection events are dropped, so changing the selection does not send TYPE_VIEW_SELECTED
		// from this view.
		if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED)
			return;
		super.sendAccessibilityEvent(eventType);
	}

}
