/*
 * Renders one form field as a date text field, a time text field, or both side by side, each
 * opening its own dialog picker when activated. The constructor reads the field's option flags to
 * choose which halves to build, creates a child FormTextFieldContainer for each with a synthetic
 * sub-field, and wires their activation, focus and key handling. The chosen date lives in the most
 * recent TDCalendarPicker and the chosen time in selectedTimeString and timeSpinner; getFieldValue
 * merges them, shifts the hour by the configured zone's offset and formats the result, while
 * setFieldValue parses a string back and fills hidden pickers. Time choices are either built
 * locally from CalendarUtils and filtered by validity, or, when times depend on the date, posted
 * for in a background request whose result opens the time picker.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.CalendarUtils;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public final class FormDateTimePickerContainer extends LinearLayout
    implements FieldValueHandler {

    public static String TYPE = "formDateTimePicker";
    private ActivityBase activity;
    private FormTextFieldContainer dateView;
    private FormTextFieldContainer timeView;
    /**
     * Strings shown in the time spinner; the spinner's value is an index into this array. Replaced
     * by updateTimeViewOptions or by setTimeViewOptions after a server reply, and still null until
     * one of them first runs.
     */
    private String[] timesDisplayed;
    private Field field;
    private BaseViewController controller;
    private Screen screen;
    /**
     * Set by the time dialog's OK button just before dismissing, so the dismiss listener keeps the
     * choice; any other dismissal clears the time.
     */
    private boolean didDismissTimePickerWithButton = false;
    /**
     * The Z is a quoted literal, so SimpleDateFormat writes it as text and does not convert to UTC
     * itself; getFieldValue and setFieldValue shift hours by the zone offset around this format.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DATE_ONLY_FORMAT = "EEE MMM dd, yyyy";
    private static final String DATE_NUMBERS_ONLY_FORMAT = "yyyy-MM-dd";
    /**
     * Pattern used to parse time option strings, e.g. "09:30 PM" parses to 21:30.
     */
    private static final String TIME_FORMAT = "hh:mm aa";
    /**
     * Local copy of the date taken from the calendar dialog's OK button or from setFieldValue; the
     * live selection is read from calendarPickerView.
     */
    private GregorianCalendar selectedDate;
    /**
     * Time of day from the last confirmed spinner pick with seconds zeroed; passed to
     * calendarUtils.minDate and isValidDate to bound dates and times.
     */
    private GregorianCalendar selectedTime;
    private String selectedTimeString;
    /**
     * Kept so showTimePicker can refuse to open a second time dialog while this one is showing.
     */
    private Dialog timePickerDialog;
    /**
     * Spinner from the most recently built time dialog; getFieldValue and getDateTimeFromFields
     * still read it after that dialog is gone.
     */
    private ObservableNumberPicker timeSpinner;
    /**
     * Calendar from the most recently built calendar dialog and the source read for the selected
     * date; null until a dialog is built, and set back to null when the timezone check drops the
     * date.
     */
    private TDCalendarPicker calendarPickerView;
    CalendarUtils calendarUtils;
    /**
     * Field initializers run after the super constructor, so resources are available here; with
     * density 2.0 the divider below becomes 250 px.
     */
    private float density = getResources().getDisplayMetrics().density;
    private int divider_height = Math.round(125.0f * density);
    private boolean bypassIsValid;
    /**
     * Both flags are true unless exactly one of the picker options is given: only
     * TDFieldOptionTimePicker gives useDate false and useTime true, while neither or both give
     * both halves.
     */
    boolean useDate;
    boolean useTime;

    /**
     * Builds the container, inserts it into rootView at viewIndex and applies field layout params
     * when the parent is a ConstraintLayout; it returns true in every case.
     */
    public static boolean create(ActivityBase activity, ViewGroup rootView,
                                 Field field, int viewIndex,
                                 BaseViewController parentViewController) {
        // Create container
        FormDateTimePickerContainer dateTimePicker = new FormDateTimePickerContainer(activity, parentViewController, field);

        // Add to root view
        UIFactory.Helpers.addToRootView(dateTimePicker, rootView, viewIndex);

        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        }
        return true;
    }

    /**
     * Mutates the passed field: it links field.view to this container, appends the half-size
     * option and zeros its left, right and bottom padding before building the children.
     */
    public FormDateTimePickerContainer(ActivityBase activity,
                                       BaseViewController parentViewController, Field field) {
        super(activity);

        this.activity = activity;
        this.field = field;
        controller = parentViewController;
        screen = parentViewController.getScreen();
        calendarUtils = new CalendarUtils(activity, parentViewController, field);


        this.field.view = this;
        bypassIsValid = false;

        //is optional validation
        if (field.params.contains("TDFieldOptionIsOptional")) {
            bypassIsValid = true;
        }

        this.setOrientation(LinearLayout.HORIZONTAL);

        // Forcing this option on makes every half-size check later in the constructor pass, so
        // both children get half-size params and split the margin between them.
        field.params.add("TDFieldOptionHalfSize");

        // Padding was just zeroed, so the side margins below come only from this general margin
        // and the bottom margin is 0 px.
        int dateViewLeftRightPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        field.padding.left = 0;
        field.padding.right = 0;
        field.padding.bottom = 0;

        int leftMargin = 0;

        int rightMargin = 0;
        if (field.params.contains("TDFieldOptionHalfSize")) {
            leftMargin = dateViewLeftRightPadding;
            rightMargin = dateViewLeftRightPadding;
        }

        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Always true, since LinearLayout.LayoutParams extends MarginLayoutParams; e.g.
        // padding.top 8 at density 2.0 gives a 16 px top margin plus field.topMargin.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int topMargin = Math.round(field.padding.top * density);
            int bottomMargin = Math.round(field.padding.bottom * density);
            leftMargin = leftMargin + Math.round(field.padding.left * density);
            rightMargin = rightMargin + Math.round(field.padding.right * density);
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(leftMargin, topMargin + field.topMargin, rightMargin, bottomMargin);
        }

        // Set layout
        this.setLayoutParams(layoutParams);

        useDate = field.params.contains("TDFieldOptionCalendarPicker") || !field.params.contains("TDFieldOptionTimePicker");
        useTime = field.params.contains("TDFieldOptionTimePicker") || !field.params.contains("TDFieldOptionCalendarPicker");

        if (useDate) {
            // A placeholder acts as a title template: "Preferred %@" becomes "Preferred Date" with
            // the localized word swapped in.
            String dateText = ApiInstance.activityHelper.getLocalizedString("Date");
            // Apply the field's placeholder template to the title
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                dateText = field.placeholder.replace("%@", dateText);
            }
            // The child inherits only the half-size and locked options from the parent field, plus
            // the calendar tag.
            ArrayList<String> params = new ArrayList<>();
            params.add("TDFieldOptionCalendarPicker");
            if (field.params.contains("TDFieldOptionHalfSize"))
                params.add("TDFieldOptionHalfSize");
            if (field.params.contains("TDFieldOptionLocked"))
                params.add("TDFieldOptionLocked");
            Field dateField = new Field();
            dateField.params = params;
            dateField.name = "date";
            dateField.title = dateText;
            dateField.placeholder = ApiInstance.activityHelper.getLocalizedString("Select a date");
            dateField.type = "formTextField";
            dateField.screen = screen;
            dateField.padding.bottom = 0;
            dateView = new FormTextFieldContainer(activity,
                    parentViewController, dateField);

            final FormDateTimePickerContainer self = this;

            // Activation clears ApiInstance.userInteractionEnabled and restores it 500 ms later on
            // the activity handler, around opening the calendar dialog; the same listener is
            // reused by the key handler below.
            FormTextFieldContainer.EditTextActionListener listener = new FormTextFieldContainer.EditTextActionListener() {
                @Override
                public void onEditTextActivated() {
                    ApiInstance.userInteractionEnabled = false;
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }, 500);

                    self.showCalendarPicker();
                }
            };
            dateView.setEditTextActionListener(listener);

            // When the child text view deactivates it stops editing and becomes focusable in touch
            // mode again.
            dateView.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
                @Override
                public void onDeactivate() {
                    dateView.stopEditing();
                    FormDateTimePickerContainer.this.dateView.setFocusableInTouchMode(true);
                }
            });

            // Wraps the child's existing focus listener: focus gained by keyboard or D-pad,
            // outside touch mode, activates the calendar view directly, while touch focus and
            // focus loss go to the original listener.
            View.OnFocusChangeListener onFocusChangeListener = dateView.editTextView.getOnFocusChangeListener();
            dateView.editTextView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && !v.isInTouchMode()) {
                    dateView.activateCalendarTimeView();
                } else {
                    onFocusChangeListener.onFocusChange(v, hasFocus);
                }
            });
            // Space or Enter without modifiers opens the calendar on key-up; both the down and up
            // events return true so the key is consumed rather than typed, and keys with modifiers
            // fall through.
            dateView.editTextView.setOnKeyListener((v, keyCode, event) -> {
                if (event.hasNoModifiers()) {
                    if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            listener.onEditTextActivated();
                        }
                        return true;
                    }
                }
                return false;
            });

            // Half of the margin goes on each inner side, so with a 32 px margin the date view
            // gets 16 px on its right and the time view 16 px on its left.
            if (field.params.contains("TDFieldOptionHalfSize")) {
                ViewGroup.MarginLayoutParams edittextParams = (ViewGroup.MarginLayoutParams) dateView.getLayoutParams();
                edittextParams.rightMargin = Math.round(dateViewLeftRightPadding / 2.0f);
            }

            this.addView(dateView);
        }

        if (useTime) {
            String timeText = ApiInstance.activityHelper.getLocalizedString("Time");
            // Apply the field's placeholder template to the title
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                timeText = field.placeholder.replace("%@", timeText);
            }
            ArrayList<String> params = new ArrayList<>();
            if (field.params.contains("TDFieldOptionHalfSize"))
                params.add("TDFieldOptionHalfSize");
            params.add("TDFieldOptionTimePicker");
            if (field.params.contains("TDFieldOptionLocked"))
                params.add("TDFieldOptionLocked");
            Field timeField = new Field();
            timeField.params = params;
            timeField.name = "time";
            timeField.title = timeText;
            timeField.placeholder = ApiInstance.activityHelper.getLocalizedString("Select a time");
            timeField.type = "formTextField";
            timeField.screen = screen;
            timeField.padding.bottom = 0;
            timeView = new FormTextFieldContainer(activity,
                    parentViewController, timeField);
            // Same interaction gate as the date view, but it opens the time dialog.
            timeView.setEditTextActionListener(new FormTextFieldContainer.EditTextActionListener() {
                @Override
                public void onEditTextActivated() {
                    ApiInstance.userInteractionEnabled = false;
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }, 500);
                    showTimePicker();
                }
            });
            timeView.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
                @Override
                public void onDeactivate() {
                    timeView.stopEditing();
                    FormDateTimePickerContainer.this.timeView.setFocusableInTouchMode(true);
                }
            });

            if (field.params.contains("TDFieldOptionHalfSize")) {
                ViewGroup.MarginLayoutParams timeViewParams = (ViewGroup.MarginLayoutParams) timeView.getLayoutParams();
                timeViewParams.leftMargin = Math.round(dateViewLeftRightPadding / 2.0f);
            }

            this.addView(timeView);
            // Fills timesDisplayed before any picker opens; when times depend on the date and none
            // is chosen yet, this leaves it empty.
            updateTimeViewOptions();
        }
        // Runs last because setFieldValue writes into the child views built above.
        setInitialValues();
    }

    /**
     * Only date-only fields use field.text, which must be in English DATE_ONLY_FORMAT; it is
     * reparsed, set to 12:00 local time and passed to setFieldValue as a DATE_FORMAT string, and
     * any failure leaves the field empty.
     */
    private void setInitialValues() {
        if (field.text == null || field.text.isEmpty())
            return;

        try {
            if (useDate && !useTime) {
                SimpleDateFormat oldDateFormat = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH);
                SimpleDateFormat newDateFormat = new SimpleDateFormat(DATE_FORMAT);
                Date selectedDate = oldDateFormat.parse(field.text);
                // With the hour at 12, a shift of less than twelve hours either way in
                // setFieldValue keeps the same calendar day.
                selectedDate.setHours(12);
                String newDate = newDateFormat.format(selectedDate);
                setFieldValue(newDate);
            }
        } catch (Exception exception) {
        }
    }


    /**
     * Wraps each string from calendarUtils.timesStringArray in a FieldOption whose name, value and
     * text are all that string.
     */
    public ArrayList<FieldOption> getTimeOptions() {
        ArrayList<FieldOption> options = new ArrayList<>();
        String[] timesArray = calendarUtils.timesStringArray();
        for (String time: timesArray) {
            FieldOption option = new FieldOption();
            option.name = time;
            option.value = time;
            option.text = time;
            options.add(option);
        }
        return options;
    }

    /**
     * Starts from the current time, overlays the calendar's date when dates are used and the
     * parsed time when times are used, then formats the result.
     */
    @Override
    public Object getFieldValue() {
        GregorianCalendar returnValue = new GregorianCalendar();
        // Null only when there is no calendar selection and the time is unusable, either because
        // calendarUtils.getTimeFromString returns null for it or because no spinner was built.
        if ((calendarPickerView == null || calendarPickerView.getSelectedDate() == null) &&
                (calendarUtils.getTimeFromString(selectedTimeString) == null || timeSpinner == null)) {
            return null;
        }

        if (calendarPickerView != null &&
                calendarPickerView.getSelectedDate() != null &&
                useDate) {
            long date = calendarPickerView.getSelectedDate().getTime();
            returnValue.setTimeInMillis(date);
        }

        // A missing time falls back to "00:00" text before it is passed to
        // calendarUtils.getTimeFromString.
        if (selectedTimeString == null) {
            selectedTimeString = "00:00";
        }

        if (calendarUtils.getTimeFromString(selectedTimeString) != null && useTime) {
            int hour = calendarUtils.getTimeFromString(selectedTimeString).get(GregorianCalendar.HOUR_OF_DAY);
            // Raw offset in ms is negated and cut to whole hours; a zone at UTC+2 gives -2, and
            // integer division drops any half hour, so UTC+5:30 gives -5.
            int offset = TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1;
            offset = offset / 1000 / 60 / 60;
            // The calendar is lenient, so an hour below 0 or above 23 rolls into the adjacent day.
            returnValue.set(GregorianCalendar.HOUR_OF_DAY, hour + offset);
            returnValue.set(GregorianCalendar.MINUTE, calendarUtils.getTimeFromString(selectedTimeString).get(GregorianCalendar.MINUTE));
            // One more hour comes off during daylight time; picking 9:00 in a UTC+2 zone on a
            // daylight date yields hour 6, printed before the literal Z.
            if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).useDaylightTime() &&
                    TimeZone.getTimeZone(calendarUtils.getTimeZone()).inDaylightTime(returnValue.getTime())) {
                returnValue.setTimeInMillis(returnValue.getTimeInMillis() - (1000*60*60));
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        if (useDate && !useTime)
            dateFormat = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH);

        // A custom pattern is read from field.action.data "output_format"; if reading it or
        // building the formatter throws, the date-only format is used instead.
        if (field.params.contains("TDFieldOptionCustomFormat")) {
            try {
                dateFormat = new SimpleDateFormat(field.action.data.getString("output_format"), Locale.ENGLISH);
            } catch (Exception error) {
                dateFormat = new SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH);
            }
        }

        return dateFormat.format(returnValue.getTime());
    }

    /**
     * Accepts only strings in DATE_FORMAT; other types, or text that fails to parse, leave the
     * state unchanged apart from refreshing the time options.
     */
    @Override
    public void setFieldValue(Object value) {
        if (!(value instanceof String))
            return;

        // If filtering leaves no times, the list is rebuilt with all set to true before the
        // spinner is filled.
        if (this.useTime) {
            updateTimeViewOptions();
            if (timesDisplayed.length == 0) {
                updateTimeViewOptions(true);
            }
        }

        Date date = null;
        try {
            date = CalendarUtils.dateFormatWithLocale((String) value, DATE_FORMAT).parse((String) value);
            selectedDate = new GregorianCalendar();
            selectedDate.setTimeInMillis(date.getTime());
        } catch (ParseException ignored) {
        }
        if (date == null)
            return;

        // This dialog is never shown; it only hosts the pickers so that getFieldValue can read a
        // date and time without the user opening the dialogs.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        activity.optionsDialog = dialog;

        if (this.useTime) {
            // The time layout is inflated first to get a spinner; the next setContentView replaces
            // the dialog content, but the spinner object stays referenced in timeSpinner.
            dialog.setContentView(R.layout.gardafen_bh_time_picker_small);
            timeSpinner = dialog.findViewById(R.id.datepicker_hour);
            if (timesDisplayed.length > 0) {
                timeSpinner.setDisplayedValues(timesDisplayed);
                timeSpinner.setMinValue(0);
                timeSpinner.setMaxValue(timesDisplayed.length - 1);
            } else {
                timeSpinner.setDisplayedValues(new String[]{" "});
            }
        }

        dialog.setContentView(R.layout.gardafen_calendar_dialog);
        calendarPickerView = dialog.findViewById(R.id.dialog_calendar_view);
        // The calendar is bounded by calendarUtils.minDate for the current selectedTime and
        // calendarUtils.maxDate.
        calendarPickerView.init(activity, field, calendarUtils.minDate(selectedTime), calendarUtils.maxDate());


        // Reverses the shift in getFieldValue: a parsed 06:00 in a UTC+2 zone becomes 08:00, and
        // 09:00 once the daylight hour is added.
        int offset = TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1;
        offset = offset / 1000 / 60  / 60;
        selectedDate.set(GregorianCalendar.HOUR_OF_DAY, selectedDate.get(GregorianCalendar.HOUR_OF_DAY) - offset);
        if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).useDaylightTime() &&
                TimeZone.getTimeZone(calendarUtils.getTimeZone()).inDaylightTime(selectedDate.getTime())) {
            selectedDate.setTimeInMillis(selectedDate.getTimeInMillis() + (1000*60*60));
        }

        if (this.useTime) {
            // Displays without a leading zero, e.g. "9:00 AM"; the loop below matches spinner
            // entries by exact text, so no match leaves the spinner where it was.
            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa", Locale.ENGLISH);
            String timeString = dateFormat.format(selectedDate.getTime());
            timeView.setTextValue(timeString);

            for (int i = 0; i < timesDisplayed.length; i++) {
                if (timesDisplayed[i].equals(timeString)) {
                    timeSpinner.setPosition(i);
                    break;
                }
            }
            selectedTimeString = timeString;
        }

        calendarPickerView.selectDate(selectedDate.getTime());

        // Writes the date text and refreshes the time options for the new date.
        dateSelectionChanged();
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * Builds a new calendar dialog each time, replacing calendarPickerView, so the date read
     * elsewhere always comes from the latest dialog.
     */
    private void showCalendarPicker() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.gardafen_calendar_dialog);
        activity.optionsDialog = dialog;
        calendarPickerView = dialog.findViewById(R.id.dialog_calendar_view);
        calendarPickerView.init(activity, field, calendarUtils.minDate(selectedTime), calendarUtils.maxDate());

        TextView okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // selectedDate is replaced even when nothing was picked, in which case it holds
                // the current time and dateSelectionChanged is not called.
                selectedDate = new GregorianCalendar();

                if (calendarPickerView != null &&
                        calendarPickerView.getSelectedDate() != null) {
                    long date = calendarPickerView.getSelectedDate().getTime();
                    selectedDate.setTimeInMillis(date);
                    dateSelectionChanged();
                }
            }
        });

        final TextView title = dialog.findViewById(R.id.datepicker_title);
        title.setText(dateView.getField().placeholder);
        title.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor));

        final ImageView nextButton = dialog.findViewById(R.id.calendar_next_button);
        final ImageView prevButton = dialog.findViewById(R.id.calendar_previous_button);
        calendarPickerView.setupButtons(prevButton, nextButton);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Leaving without a selection blanks the date text and, when times depend on the
                // date, the time text too.
                if (calendarPickerView.getSelectedDate() == null) {
                    dateView.setTextValue("");
                    if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection"))
                        timeView.setTextValue("");
                }
                dateView.stopEditing();
                if (!FormDateTimePickerContainer.this.isInTouchMode()) {
                    dateView.activateCalendarTimeView();
                }
                // Returns accessibility focus to the date view 500 ms after closing, only while
                // TalkBack is on.
                if (ApiInstance.isTalkbackEnabled()) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dateView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // size the DatePicker to its largest possible child first
                calendarPickerView.setDatePickerHeightToLargestPossibleChild();
                // now set the divider height
                calendarPickerView.setDividerHeight(divider_height);
                calendarPickerView.setSelection(0);
                if (ApiInstance.isTalkbackEnabled()) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });

        dialog.show();
    }

    /**
     * Builds the time dialog; the OK button confirms through timeSelectionChanged, and any other
     * dismissal clears both the time text and the stored time.
     */
    private void showTimePicker() {
        if (timePickerDialog != null && timePickerDialog.isShowing())
            return;

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        dialog.setContentView(R.layout.gardafen_bh_time_picker_small);
        this.timePickerDialog = dialog;
        activity.optionsDialog = dialog;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!didDismissTimePickerWithButton) {
                    timeView.setTextValue("");
                    selectedTime = null;
                    selectedTimeString = null;
                } else {
                    didDismissTimePickerWithButton = false;
                }
                timeView.stopEditing();
                if (!FormDateTimePickerContainer.this.isInTouchMode()) {
                    timeView.activateCalendarTimeView();
                }
                // Unlike the calendar dialog, this focus event is posted whether or not TalkBack
                // is on.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timeView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 500);
            }
        });

        final TextView title = dialog.findViewById(R.id.datepicker_title);

        TextView okButton = dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didDismissTimePickerWithButton = true;
                dialog.dismiss();
                timeSelectionChanged();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Resets the flag on each show so only an OK press during this dialog counts.
                didDismissTimePickerWithButton = false;
                title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });

        dialog.show();

        // Title and font are applied after show() on views found in the now-visible dialog.
        title.setText(timeView.getField().placeholder);
        title.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor));
        TDFont.setFont(title, TDFonts.fieldBodyFont());

        timeSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_hour);
        int color = 0xffe5e5e5;
        Misc.setNumberPickerDividerColor(timeSpinner, color);

        // When times depend on the date, the list from the last server reply is used as is;
        // otherwise it is rebuilt here, falling back to all times when filtering leaves none.
        if (!field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            updateTimeViewOptions();
            if (timesDisplayed.length == 0) {
                updateTimeViewOptions(true);
            }
        }

        // Min 0 and max length-1 make the spinner value an index into timesDisplayed; with no
        // times a single blank entry is shown.
        if (timesDisplayed.length > 0) {
            timeSpinner.setDisplayedValues(timesDisplayed);
            timeSpinner.setMinValue(0);
            timeSpinner.setMaxValue(timesDisplayed.length - 1);
        } else {
            timeSpinner.setDisplayedValues(new String[]{" "});
        }
        timeSpinner.setWrapSelectorWheel(false);
        timeSpinner.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Each spinner pick is written into the time text at once, before OK confirms it.
        timeSpinner.setOnNumberPickerActionListener(new ObservableNumberPicker.NumberPickerActionListener() {
            @Override
            public void onValueSelected() {
                timeView.setTextValue(timesDisplayed[timeSpinner.getValue()]);
            }
        });

        // Restores the spinner to the entry matching the current time text; there is no break, so
        // the last match wins.
        if (timeView.getFieldValue() != null && !timeView.getFieldValue().isEmpty() && timesDisplayed != null) {
            for (int i=0; i<timesDisplayed.length; i++) {
                if (timesDisplayed[i].equals(timeView.getFieldValue())) {
                    timeSpinner.setPosition(i);
                }
            }
        }
    }

    /**
     * Copies the server's array into timesDisplayed with optString, so each element is converted
     * to a string and a missing one becomes "".
     */
    private void setTimeViewOptions(JSONArray timesJSON) {
        String currentValue = timeView.getFieldValue();

        if (currentValue != null && !currentValue.isEmpty()) {
        }

        // Setup times options
        ArrayList<String> timesArray = new ArrayList<String>();
        // Append times
        for (int i = 0; i < timesJSON.length(); i++) {
            timesArray.add(timesJSON.optString(i));
        }

        timesDisplayed = timesArray.toArray(new String[timesArray.size()]);
    }

    public void updateTimeViewOptions() {
        updateTimeViewOptions(false);
    }

    /**
     * Two modes: when times depend on the date it starts a server request and returns before
     * timesDisplayed changes, otherwise it filters the local time list against the selected date
     * at once.
     */
    public void updateTimeViewOptions(boolean all) {
        ArrayList<FieldOption> options = getTimeOptions();
        GregorianCalendar selectedDate = getSelectedDate();


        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {

            // No date means no request; the list is emptied so the time dialog has nothing to
            // show.
            if (selectedDate == null) {
                // no date selected, so can't show any times
                timesDisplayed = new String[0];
                return;
            }
            final DateTime dateTime = new DateTime(selectedDate);
            // The selected date is printed in UTC with DATE_FORMAT's pattern, so here the trailing
            // Z does describe UTC.
            final String dateString = dateTime.toString(DateTimeFormat.forPattern(DATE_FORMAT).withZoneUTC());
            Logger.TDLogI(this, "formattedDateString: " + dateString);

            final boolean internationalFormat = field.params.contains("TDFieldOptionInternationalFormat");

            if (dateString == null) {
                // no date string, so can't show any times
                timesDisplayed = new String[0];
                return;
            }

            final HashMap<String, Object> postParams = new HashMap<>();
            postParams.put("date", dateString);

            // Later putAll calls overwrite earlier keys, so a "date" entry in the field values or
            // request params replaces the formatted date.
            HashMap<String, Object> fieldValues = controller.getFieldValues();
            postParams.putAll(fieldValues);
            postParams.putAll(controller.urlRequest.params);

            postParams.remove("patient_files");

            // The URL comes from field.action.value; onPostExecute stores the times and opens the
            // time picker.
            final GardafenAPIRequest request = new GardafenAPIRequest(postParams);
            request.execute(field.action.value);


        } else {
            // Marks the option equal to the last confirmed time as selected before the options are
            // handed to the time view.
            if (selectedTimeString != null && !selectedTimeString.isEmpty()) {
                for (FieldOption o : options) {
                    if (o.value != null && o.value.equals(selectedTimeString)) {
                        o.selected = true;
                        break;
                    }
                }
            }

            timeView.field.options = options;

            final ArrayList<String> validTimeStrings = new ArrayList<>();
            // Each option's hour and minute are applied to a copy of the selected date and kept
            // only if calendarUtils.isValidDate accepts it; with no date, or when an option fails
            // to parse, the option is kept.
            for (FieldOption fieldOption : options) {
                boolean isInvalid = false;
                if (selectedDate != null) {
                    SimpleDateFormat sdf;

                    selectedDate.set(GregorianCalendar.SECOND, 0);
                    // getSelectedDate returns a new calendar on each call, so setting fields on
                    // this copy never touches calendarPickerView.
                    GregorianCalendar selectedDateCopy = getSelectedDate();

                    sdf = CalendarUtils.dateFormatWithLocale(fieldOption.value, TIME_FORMAT);
                    try {
                        Date date = sdf.parse(fieldOption.value);
                        GregorianCalendar time = new GregorianCalendar();
                        time.setTimeInMillis(date.getTime());
                        selectedDateCopy.set(GregorianCalendar.HOUR_OF_DAY, time.get(GregorianCalendar.HOUR_OF_DAY));
                        selectedDateCopy.set(GregorianCalendar.MINUTE, time.get(GregorianCalendar.MINUTE));
                        selectedDateCopy.set(GregorianCalendar.SECOND, 0);

                        if (!calendarUtils.isValidDate(selectedTime, selectedDateCopy, all)) {
                            isInvalid = true;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (!isInvalid) {
                    validTimeStrings.add(fieldOption.value);
                }
            }
            timesDisplayed = validTimeStrings.toArray(new String[validTimeStrings.size()]);
        }
    }
    /**
     * Fetches the times for a date off the UI thread, then fills the spinner and opens the time
     * dialog on the UI thread.
     */
    public class GardafenAPIRequest extends AsyncTask<String, Void, JSONArray> {
        HashMap<String, Object> requestParams;

        GardafenAPIRequest(HashMap<String, Object> requestParams) {
            this.requestParams = requestParams;
        }

        /**
         * Runs on the UI thread before the request: input is blocked and the time view shows
         * loading until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disable interaction
            ApiInstance.userInteractionEnabled = false;
            FormDateTimePickerContainer.this.timeView.startLoading();

        }

        /**
         * Posts requestParams to args[0]; anything but a successful call returning a JSONArray
         * becomes null.
         */
        @Override
        protected JSONArray doInBackground(String... args) {
            String requestURL = args[0];

            Pair<Boolean, Object> res = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, requestURL, requestParams, false);
            if (res.first && res.second instanceof JSONArray) {
                return (JSONArray) res.second;
            } else {
                return null;
            }

        }

        /**
         * The same message is shown for a failed request and for an empty list of times.
         */
        @Override
        protected void onPostExecute(JSONArray times) {
            super.onPostExecute(times);

            // Enable interaction
            ApiInstance.userInteractionEnabled = true;
            FormDateTimePickerContainer.this.timeView.stopLoading();

            String noTimesMessage = ApiInstance.activityHelper.getLocalizedString("There are no times available for this day. Please select another day.");

            if (times != null) {
                setTimeViewOptions(times);
                if (timesDisplayed.length == 0) {
                    activity.showError(noTimesMessage);
                } else {
                    showTimePicker();
                }
            } else {
                activity.showError(noTimesMessage);
            }

        }
    }
    /**
     * Confirms the spinner's choice into the time text and selectedTimeString, may blank the date,
     * then stores the parsed time in selectedTime.
     */
    public void timeSelectionChanged() {
        if (timesDisplayed.length == 0)
            return;

        timeView.setTextValue(timesDisplayed[timeSpinner.getValue()]);
        selectedTimeString = timesDisplayed[timeSpinner.getValue()];

        // Blanks the date only when dates are picked locally, the combined date and time is
        // missing or outside the bounds from minDate and maxDate, and it is also not after
        // minDate(null); selectedTime here still holds the previous pick.
        if (dateView != null
                && (getDateTimeFromFields() == null ||
                !(getDateTimeFromFields().getTime().after(calendarUtils.minDate(selectedTime)) &&
                        getDateTimeFromFields().getTime().before(calendarUtils.maxDate())))
                && !field.params.contains("TDFieldOptionGetTimeAfterDateSelection") &&
                (getDateTimeFromFields() == null || !getDateTimeFromFields().getTime().after(calendarUtils.minDate(null)))) {
            dateView.setTextValue("");
        }

        // The parse yields that time of day on the epoch day, not on the selected date, and only
        // hour and minute are read from it later.
        try {
            SimpleDateFormat dateFormat = CalendarUtils.dateFormatWithLocale(selectedTimeString, TIME_FORMAT);
            Date time = dateFormat.parse(selectedTimeString);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(time.getTime());
            calendar.set(GregorianCalendar.SECOND, 0);
            selectedTime = calendar;
        } catch (ParseException e) {
            Logger.TDLogE(this, "timeSelectionChanged exception: " + e.getMessage());
        }
    }

    /**
     * Does nothing until a calendar exists; otherwise it shows the selected date and refreshes the
     * time options.
     */
    public void dateSelectionChanged() {
        if (calendarPickerView == null)
            return;

        // Times that depend on the date are cleared first, since the old list belonged to another
        // day.
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            timeView.setTextValue("");
        }

        if (calendarPickerView.getSelectedDate() != null) {
            long date = calendarPickerView.getSelectedDate().getTime();

            // Prints the weekday and a medium-style date with Joda-Time's default zone and locale,
            // joined by a space.
            DateTimeFormatter weekDayFormat = DateTimeFormat.forPattern("EEE");
            String dayOfWeek = weekDayFormat.print(date);

            DateTimeFormatter format = DateTimeFormat.mediumDate();
            String dateStr = format.print(date);
            dateView.setTextValue(dayOfWeek + " " + dateStr);

            // In server mode this starts a fresh request for the new day's times.
            if (useTime) {
                updateTimeViewOptions();
            }
        }
    }

    /**
     * Acts only when times depend on the date; a cleared calendar makes the following
     * dateSelectionChanged return at once.
     */
    @Override
    public void conditionalFieldAction() {
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            if (field.params.contains("TDFieldOptionAdjustForTimezone") && calendarPickerView != null && calendarPickerView.getSelectedDate() != null) {
                checkAllowedMinDateForTimezone();
            }
            dateSelectionChanged();
        }
    }

    private void checkAllowedMinDateForTimezone() {
        LocalDate allowedMinDate = calendarUtils.getAllowedMinDateForTimezone().first;
        LocalDate selectedDate = new LocalDate(calendarPickerView.getSelectedDate());
        Logger.TDLogI(this, "date range check, allowed: " + allowedMinDate + ", selected: " + selectedDate);
        // Positive when the allowed minimum is later than the selection, e.g. allowed one day
        // after the selected day gives 1 and clears everything, while the same day gives 0 and
        // keeps it.
        if (Days.daysBetween(selectedDate, allowedMinDate).getDays() > 0) {
            calendarPickerView = null;
            this.selectedDate = null;
            dateView.setTextValue("");
            timeView.setTextValue("");
        }
    }

    /**
     * Combines the calendar's date with the hour and minute of the spinner's current entry,
     * seconds zeroed, with no zone shift; null when any input is missing or the entry fails to
     * parse.
     */
    private GregorianCalendar getDateTimeFromFields() {
        GregorianCalendar returnValue = new GregorianCalendar();
        if (calendarPickerView == null || calendarPickerView.getSelectedDate() == null || timeSpinner == null || timeView.getFieldValue() == null || timeView.getFieldValue().isEmpty()) {
            return null;
        }

        long date = calendarPickerView.getSelectedDate().getTime();
        returnValue.setTimeInMillis(date);

        String timeField = timesDisplayed[timeSpinner.getValue()];
        SimpleDateFormat sdf = CalendarUtils.dateFormatWithLocale(timeField, TIME_FORMAT);
        try {
            Date time = sdf.parse(timeField);
            GregorianCalendar tmpTime = new GregorianCalendar();
            tmpTime.setTimeInMillis(time.getTime());
            returnValue.set(GregorianCalendar.HOUR_OF_DAY, tmpTime.get(GregorianCalendar.HOUR_OF_DAY));
            returnValue.set(GregorianCalendar.MINUTE, tmpTime.get(GregorianCalendar.MINUTE));
            returnValue.set(GregorianCalendar.SECOND, 0);

            return returnValue;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A fresh calendar per call, so callers may change it freely; null when no date is selected.
     */
    private GregorianCalendar getSelectedDate() {
        GregorianCalendar returnValue = new GregorianCalendar();
        if (calendarPickerView == null || calendarPickerView.getSelectedDate() == null) {
            return null;
        }

        long date = calendarPickerView.getSelectedDate().getTime();
        returnValue.setTimeInMillis(date);

        return returnValue;
    }

    /**
     * A used half passes if either its field value or its edit text is non-empty; after that the
     * combined value must also be non-null.
     */
    public boolean isValid() {
        if (useTime) {
            if (timeView != null && (timeView.getFieldValue() == null || timeView.getFieldValue().isEmpty()) &&
                    (timeView.editTextView.getText() == null || timeView.editTextView.getText().toString().isEmpty()))
                return false;
        }

        if (useDate) {
            if (dateView != null && (dateView.getFieldValue() == null || dateView.getFieldValue().isEmpty()) &&
                    (dateView.editTextView.getText() == null || dateView.editTextView.getText().toString().isEmpty()))
                return false;
        }

        if (getFieldValue() == null)
            return false;

        return true;
    }

    /**
     * Marks only the half that is present and has an empty value.
     */
    public void setErrorStatus() {
        if (dateView != null && (dateView.getFieldValue() == null ||
                dateView.getFieldValue().isEmpty())) {
            dateView.setErrorStatus();
        }

        if (timeView != null && (timeView.getFieldValue() == null ||
                timeView.getFieldValue().isEmpty())) {
            timeView.setErrorStatus();
        }
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * The date half is checked first, so its title is returned when both are invalid; an empty
     * string means both are valid or absent.
     */
    public String getErrorFieldTitle() {
        if (dateView != null && !dateView.isValid())
            return dateView.field.title;
        else if (timeView != null && !timeView.isValid())
            return timeView.field.title;
        else
            return "";
    }

    /**
     * Forwards the change to whichever halves were built.
     */
    @Override
    public void onConfigurationChanged() {
        if (dateView != null)
            dateView.onConfigurationChanged();

        if (timeView != null)
            timeView.onConfigurationChanged();
    }
}
