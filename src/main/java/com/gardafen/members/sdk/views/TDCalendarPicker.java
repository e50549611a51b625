/*
 * Extends the month-list calendar picker so that it is paged one month at a time by two external
 * arrow buttons instead of by finger scrolling. init stores the activity and field, colours the
 * month title and starts the library calendar; setupButtons must run after it, because it reads
 * the adapter, the activity and the field. nextMonth and previousMonth smooth-scroll the list and
 * share monthVisible and a stack of scroll distances, so each step back undoes the matching step
 * forward. While a button scroll is running, the touch overrides drop all input. When a scroll
 * finishes, the D-pad and accessibility order is rebuilt around the month now shown.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarGridView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.MonthView;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Calendar picker that scrolls month by month using external navigation buttons
 */
public final class TDCalendarPicker extends CalendarPickerView {

	/**
	 * Set by init; read when colouring the arrow buttons.
	 */
	Field field;
	/**
	 * Set by init; gives the brand colour and the handler used for delayed callbacks, so it must
	 * be set before any cell is decorated or any button is clicked.
	 */
	ActivityBase mainAct;

	/**
	 * Adapter position of the month at the top of the list; starts at 0 and changes by one per
	 * button scroll.
	 */
	int monthVisible;

	ImageView previousMonthBut;
	ImageView nextMonthBut;

	/**
	 * Pixel distance of each forward scroll, newest on top, so previousMonth can scroll back by
	 * exactly that amount.
	 */
	Stack<Integer> scrollAmountsStack;

	/**
	 * True from a button click until 100 ms after the scroll animation ends; while true, both
	 * touch overrides return false.
	 */
	boolean buttonScrollRunning = false;

	/**
	 * Scroll animation length in milliseconds.
	 */
	int animationDuration = 500;

	/**
	 * Default constructor
	 *
	 * @param context
	 *            The application context
	 * @param attrs
	 *            Attribute set
	 */
	public TDCalendarPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeface(TDFonts.mediumFont().getTypeface());

		monthVisible = 0;
		scrollAmountsStack = new Stack<>();


		// Keeps the list from taking focus or acting as a scroll container, so D-pad focus goes to
		// the arrow buttons and header items instead.
		this.setVerticalScrollBarEnabled(false);

		CalendarCellDecorator decorator = new CalendarCellDecorator() {
			@Override
			public void decorate(CalendarCellView cell, Date date) {
				// Starts from the brand fill and a neutral focus ring; both are replaced below
				// depending on the cell state.
				int normalColor = ColorUtils.brandPrimaryColor(mainAct);
				int normalStrokeColor = ResourcesCompat.getColor(context.getResources(), R.color.general_focused, null);

				// Text colour, first match wins: today in the current month, unselectable and
				// drawn white, becomes the row text colour; an unselected but selectable cell
				// becomes black and gets a lighter focus ring; other unselectable cells in the
				// current month get the row text colour; everything else, such as the selected
				// cell, is white.
				if (cell.isCurrentMonth() && cell.isToday() && (cell.isSelectable() == false) && (cell.getCurrentTextColor() == Color.WHITE)) {
					cell.setTextColor(context.getResources().getColor(R.color.spinner_rows_text_color));
				}
				else if (cell.isSelected() == false && cell.isSelectable()) {
					cell.setTextColor(Color.BLACK);
					normalStrokeColor = ResourcesCompat.getColor(context.getResources(), R.color.brandPurpleColorLightBackground, null);
				}
				else if (cell.isCurrentMonth() && (cell.isSelectable() == false)) {
					cell.setTextColor(context.getResources().getColor(R.color.spinner_rows_text_color));
				}
				else {
					cell.setTextColor(Color.WHITE);
				}

				// Only the selected date inside its own month keeps the brand fill, with a focus
				// ring in the matching highlight shade; every other cell gets a white fill.
				if (date.equals(getSelectedDate()) && cell.isCurrentMonth()) {
					normalStrokeColor = ColorUtils.getHighlightColor(normalColor);
				}
				else {
					normalColor = Color.WHITE;
				}

				// Create drawable with the coverage fill and hover
				ShapeDrawable unFocusedDrawable = new ShapeDrawable(new OvalShape());
				ShapeDrawable focusedDrawable = new ShapeDrawable(new OvalShape());

				focusedDrawable.setTint(normalStrokeColor);
				unFocusedDrawable.setTint(normalColor);

				StateListDrawable drawable = new StateListDrawable();
				// The focused state must come before the empty state set, because
				// StateListDrawable uses the first match and the empty set matches everything.
				drawable.addState(new int[] { android.R.attr.state_focused }, focusedDrawable);
				drawable.addState(new int[] {}, unFocusedDrawable);
				// Insets the oval by 2 px on each side so that neighbouring cells do not touch.
				InsetDrawable stateDrawable = new InsetDrawable(drawable, 2);
				cell.setBackground(stateDrawable);
			}
		};

		List<CalendarCellDecorator> decorators = new ArrayList<>();
		decorators.add(decorator);
		this.setDecorators(decorators);

		// Taps on dates outside the allowed range run this empty callback.
		this.setOnInvalidDateSelectedListener(new OnInvalidDateSelectedListener() {
			@Override
			public void onInvalidDateSelected(Date date) {
			}
		});

		this.setFocusable(false);
		this.setScrollContainer(false);
	}

	/**
	 * Initializes the calendar with dates
	 *
	 * @param actualAct
	 * @param actualField
	 * @param actualDate
	 * @param actuelLimitDate
	 * @param timeZone
	 * @return Fluent initializer object needed to set additional features
	 */
	public FluentInitializer init(ActivityBase actualAct, Field actualField, Date actualDate, Date actuelLimitDate, TimeZone timeZone) {
		mainAct = actualAct;
		field = actualField;

		// Set color of text title of Picker
		try {
			// Writes the library's private titleTextColor field by reflection so that month titles
			// take the screen's bar colour; if the field cannot be reached, the title keeps the
			// library colour.
			Class aClass = Class.forName("com.squareup.timessquare.CalendarPickerView");
			java.lang.reflect.Field field = aClass.getDeclaredField("titleTextColor");
			field.setAccessible(true);
			field.setInt(this, ColorUtils.colorForColorString(actualAct, actualField.screen.barColor));
		} catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {}

		// The library's init takes no time zone, so its calendars use the default one.
		return super.init(actualDate, actuelLimitDate);
	}

	/**
	 * Initializes the calendar with dates
	 *
	 * @param actualAct
	 * @param actualField
	 * @param actualDate
	 * @param actuelLimitDate
	 * @return Fluent initializer object needed to set additional features
	 */
	public FluentInitializer init(ActivityBase actualAct, Field actualField, Date actualDate, Date actuelLimitDate) {
		return this.init(actualAct, actualField, actualDate, actuelLimitDate, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only events other than UP, MOVE and HOVER_MOVE reach the list, and none do during a
		// button scroll, so dragging never scrolls the months; the same filter applies in
		// onInterceptTouchEvent.
		return !buttonScrollRunning && (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_MOVE &&
		                          event.getAction() != MotionEvent.ACTION_HOVER_MOVE) && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return !buttonScrollRunning && (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_MOVE &&
		                          event.getAction() != MotionEvent.ACTION_HOVER_MOVE) && super.onInterceptTouchEvent(event);
	}

	private void endButtonScroll() {
		buttonScrollRunning = false;
	}

	private void startButtonScroll() {
		buttonScrollRunning = true;
	}

	public void previousMonth() {
		startButtonScroll();
		// Goes back only when a forward distance is stored; otherwise the flag is cleared at once.
		if ((monthVisible - 1) >= 0 && scrollAmountsStack.size() > 0) {
			monthVisible--;
			// Clears the flag 600 ms later (500 ms animation plus 100), after the list has
			// stopped, and then rebuilds focus order for the new month.
			mainAct.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					endButtonScroll();
					updateButtonFocusOrder();
				}
			}, animationDuration + 100);

			smoothScrollBy(-scrollAmountsStack.pop(), animationDuration);
		}
		else {
			endButtonScroll();
		}
	}

	public void nextMonth() {
		startButtonScroll();
		// Needs two positions beyond the current one: with 5 months, monthVisible 2 gives 4 < 5
		// and moves to 3, while at 3 the test 5 < 5 fails, so the furthest month index reached is
		// 3.
		if (monthVisible + 1 + 1 < this.getAdapter().getCount()) {
			monthVisible++;

			View listItem = getViewByPosition(this.getFirstVisiblePosition(), this);
			if (listItem != null) {
				mainAct.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						endButtonScroll();
						updateButtonFocusOrder();
					}
				}, animationDuration + 100);

				// One page is the height of the top visible row plus the divider; it is pushed
				// after the scroll starts so previousMonth can pop it.
				int scrollAmount = listItem.getHeight() + this.getDividerHeight();

				smoothScrollBy(scrollAmount, animationDuration);
				scrollAmountsStack.add(scrollAmount);
			}
			else {
				endButtonScroll();
			}
		}
		else {
			endButtonScroll();
		}
	}

	/**
	 * Runs only when both buttons are set and neither is GONE. D-pad order runs from previous to
	 * next, and down leads to the first or seventh weekday header. TalkBack order runs from
	 * previous to the month title, then next, then the first header item. The title is made
	 * non-focusable so the D-pad skips it.
	 */
	private void updateButtonFocusOrder() {
		if (this.previousMonthBut != null && this.previousMonthBut.getVisibility() != View.GONE && this.nextMonthBut != null && this.nextMonthBut.getVisibility() != View.GONE) {
			// Uses monthVisible as an adapter position; if that month is off screen,
			// getViewByPosition returns a freshly built view rather than the displayed one.
			MonthView firstMonth = (MonthView)getViewByPosition(monthVisible, this);

			View currentMonthTitle = firstMonth.findViewById(R.id.title);
			View firstHeaderItem = firstMonth.findViewById(R.id.gardafen_first_header_item);

			currentMonthTitle.setFocusable(false);

			this.previousMonthBut.setNextFocusLeftId(View.NO_ID);
			this.previousMonthBut.setNextFocusRightId(this.nextMonthBut.getId());
			this.previousMonthBut.setNextFocusForwardId(this.nextMonthBut.getId());
			this.previousMonthBut.setNextFocusDownId(R.id.gardafen_first_header_item);

			this.nextMonthBut.setNextFocusLeftId(this.previousMonthBut.getId());
			this.nextMonthBut.setNextFocusRightId(View.NO_ID);
			this.nextMonthBut.setNextFocusDownId(R.id.gardafen_seventh_header_item);

			ViewCompat.setAccessibilityDelegate(this.previousMonthBut, new AccessibilityDelegateCompat() {
				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
					info.setTraversalBefore(currentMonthTitle);
					super.onInitializeAccessibilityNodeInfo(host, info);
				}
			});

			ViewCompat.setAccessibilityDelegate(currentMonthTitle, new AccessibilityDelegateCompat() {
				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
					info.setTraversalAfter(previousMonthBut);
					info.setTraversalBefore(nextMonthBut);
					super.onInitializeAccessibilityNodeInfo(host, info);
				}
			});

			ViewCompat.setAccessibilityDelegate(this.nextMonthBut, new AccessibilityDelegateCompat() {
				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
					info.setTraversalAfter(currentMonthTitle);
					info.setTraversalBefore(firstHeaderItem);
					super.onInitializeAccessibilityNodeInfo(host, info);
				}
			});
		}
	}

	/**
	 * For each child taller than the running value, finds its CalendarGridView and sets the result
	 * to the tallest grid row times 7, for example 40 px gives 280. It then applies that height
	 * with WRAP_CONTENT width and returns it; with no children the result is 0.
	 */
	public int setDatePickerHeightToLargestPossibleChild() {
		int firstChilsMaxLayoutHeight = 0;

		for (int i = 0 ; i < this.getChildCount() ; i++) {
			if (this.getChildAt(i).getMeasuredHeight() > firstChilsMaxLayoutHeight) {
				for (int j = 0 ; j < ((ViewGroup)this.getChildAt(i)).getChildCount() ; j++) {
					if (((ViewGroup)this.getChildAt(i)).getChildAt(j) instanceof CalendarGridView) {
						CalendarGridView calendarGridView = (CalendarGridView)((ViewGroup)this.getChildAt(i)).getChildAt(j);
						int maxRowHeight = 0;
						for (int z = 0; z < calendarGridView.getChildCount(); z++) {
							if (calendarGridView.getChildAt(z).getMeasuredHeight() > maxRowHeight) {
								maxRowHeight = calendarGridView.getChildAt(z).getMeasuredHeight();
							}
						}
						firstChilsMaxLayoutHeight = maxRowHeight * 7;
					}
				}
			}
		}

		ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, firstChilsMaxLayoutHeight);
		setLayoutParams(layoutParams);

		return firstChilsMaxLayoutHeight;
	}

	public void setupButtons(ImageView previousMonth, ImageView nextMonth) {
		previousMonthBut = previousMonth;
		nextMonthBut = nextMonth;

		previousMonth.setBackgroundResource(R.drawable.gardafen_calendar_arrow_bg);
		nextMonth.setBackgroundResource(R.drawable.gardafen_calendar_arrow_bg);

		// If we have only one month , we don't need arrows to navigate to next or previous month
		if (this.getAdapter().getCount() == 1) {
			previousMonth.setVisibility(View.GONE);
			nextMonth.setVisibility(View.GONE);
			return;
		}
		else
		{
			// Fires once on the next layout, when the month views exist, then unregisters itself
			// so focus order is not rebuilt on every layout.
			this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					removeOnLayoutChangeListener(this);
					updateButtonFocusOrder();
				}
			});
		}

		nextMonth.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Next month"));
		nextMonth.setOnClickListener(v -> {
				this.nextMonth();
				// Each click also disables both arrows for 500 ms, so repeated taps cannot start
				// overlapping scrolls.
				timeOutCalendarButtons(previousMonth, nextMonth);
		});

		previousMonth.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Previous month"));
		previousMonth.setOnClickListener(v -> {
				this.previousMonth();
				timeOutCalendarButtons(previousMonth, nextMonth);
		});

		nextMonth.setColorFilter(ColorUtils.colorForColorString(mainAct, field.screen.barColor));
		previousMonth.setColorFilter(ColorUtils.colorForColorString(mainAct, field.screen.barColor));
	}

	private void timeOutCalendarButtons(ImageView previousMonth, ImageView nextMonth) {
		nextMonth.setEnabled(false);
		previousMonth.setEnabled(false);

		mainAct.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				nextMonth.setEnabled(true);
				previousMonth.setEnabled(true);
			}
		}, 500);
	}

	/**
	 * Returns the attached child when the position is on screen. Otherwise it asks the adapter for
	 * a new, unattached view. Example: with first visible 3 and 2 children, positions 3 and 4 map
	 * to children 0 and 1, while position 5 is built by the adapter.
	 */
	private View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		}
		else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
}
