/*
 * Adds a scheduled visit, given as a consultation JSONObject, to the device's primary calendar
 * after taking the user through an in-app consent alert and the runtime calendar permission
 * request. init must run first: it stores the time zone and MainActivity that every other instance
 * method reads, then shows the consent alert, posts the completion action at once, or requests the
 * permissions. Accepting the alert sets "pref_calendar_allowed" and goes on to the runtime
 * request, whose callback posts the completion action only when both permissions are granted.
 * Result alerts are skipped while a PIN prompt is showing or a PinScreenViewController is on top.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

public final class TDCalendarUtility {
    /**
     * Column positions within EVENT_PROJECTION_17, so they must change together with that array's
     * order.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    private static final int PROJECTION_IS_PRIMARY = 4;
    /**
     * Both fields are null until init runs, and later calls dereference mainAct without a check.
     */
    MainActivity mainAct;
    private String timezone;
    /**
     * Calendar columns read by getDefaultCalendarID; IS_PRIMARY needs API 17, which is why that
     * method checks the SDK level.
     */
    public static final String[] EVENT_PROJECTION_17 = new String[]{
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.IS_PRIMARY
    };

    /**
     * True only when no consent alert is pending and both calendar permissions are held; on API 22
     * and below both parts pass because of the version short-circuits.
     */
    public static boolean hasFullPermission(MainActivity controller) {
        return !shouldDisplayCalendarFirstTimePrompt() && hasSDKWritePermission(controller);
    }

    private static boolean userAcceptedCalendarFirstTimePrompt() {
        // On API 22 and below consent counts as given; otherwise it depends on the stored
        // preference, which defaults to false.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || ApiInstance.getPref("pref_calendar_allowed", false);
    }

    private static boolean shouldDisplayCalendarFirstTimePrompt() {
        // When Misc.isSdk() returns true the in-app consent alert is never shown, whatever the
        // preference holds.
        return !Misc.isSdk() && !userAcceptedCalendarFirstTimePrompt();
    }

    public void init(BaseViewController baseViewController, final Runnable completionAction) {
        this.timezone = baseViewController.getTimeZone();
        this.mainAct = (MainActivity) baseViewController.activity;
        // The branches run in priority order: consent alert first, then direct completion, then
        // the runtime request, which is skipped when completionAction is null, so nothing happens
        // in that case.
        if (shouldDisplayCalendarFirstTimePrompt()) {
            askForCalendarPermission(mainAct, completionAction);
        } else if (hasSDKWritePermission(mainAct)) {
            // Posting to the activity's handler runs the action on a later loop pass instead of
            // inside init.
            mainAct.getHandler().post(completionAction);
        } else if (completionAction != null) {
            showCalendarPermission(completionAction);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasSDKWritePermission(Context context) {
        // Below API 23 permissions are granted at install, so the checkSelfPermission calls, which
        // need API 23, are never reached there.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                (context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }

    private void showCalendarPermission(final Runnable completionAction) {
        if (!hasSDKWritePermission(mainAct)) {
            // The callback is registered before requestPermissions so it is in place when the
            // result arrives.
            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                    mainAct.doNotShowPinPrompt = false;
                    // Any other request code, or a result array that is not exactly two entries
                    // long (for example an empty one), is treated as a failure.
                    if (requestCode != TDRequestCodes.CALENDAR_REQUEST_CODE || grantResults.length != 2) {
                        presentFailureAlertWithTitle(permissionError());
                        return;
                    }
                    // Entries follow the request order: index 0 is WRITE_CALENDAR and index 1 is
                    // READ_CALENDAR.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if (completionAction != null) {
                            mainAct.getHandler().post(completionAction);
                        }
                    } else
                        presentFailureAlertWithTitle(permissionError());
                }
            });
            // Blocks the PIN prompt while the system permission dialog is up; the callback clears
            // it again as its first step.
            mainAct.doNotShowPinPrompt = true;
            mainAct.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, TDRequestCodes.CALENDAR_REQUEST_CODE);
        }
    }

    private String permissionError() {
        return ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to your calendar. Please grant us permission to do so in settings.");
    }

    public void askForCalendarPermission(final MainActivity mainAct, final Runnable completionAction) {
        // Clears any open alert without animation before the consent alert is shown.
        mainAct.dismissAlertView(false);
        ArrayList<Field> buttons = new ArrayList<>();
        Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        field.color = "purple";
        field.image = "icn-ok";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                // Goes through calendarPromptAccepted, which uses the mainAct field set by init,
                // not this method's parameter.
                calendarPromptAccepted(completionAction);
            }
        };
        buttons.add(field);
        // The dismiss action is empty, so choosing "Not now" never runs completionAction.
        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Put this on your calendar"), ApiInstance.activityHelper.getLocalizedString("Don't Forget"), ApiInstance.activityHelper.getLocalizedString("Enable calendar access to remind you of your visit"), ApiInstance.activityHelper.getLocalizedString("Not now"), buttons, false, new ActivityBase.AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
            }
        });
    }

    public void calendarPromptRejected() {
        // Shown only while consent has not been recorded; once the preference is true this method
        // shows nothing.
        if (!ApiInstance.getPref("pref_calendar_allowed", false)) {
            String alertTitle = ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to your calendar. Please grant us permission to do so.");
            presentFailureAlertWithTitle(alertTitle);
        }
    }

    private void calendarPromptAccepted(final Runnable completionAction) {
        // Saves consent before the permission check, so the in-app alert is not shown again even
        // if the runtime request is later denied.
        ApiInstance.setPref("pref_calendar_allowed", true);
        mainAct.dismissAlertView(true);
        if (!hasSDKWritePermission(mainAct)) {
            showCalendarPermission(completionAction);
        } else if (completionAction != null)
            mainAct.getHandler().post(completionAction);
    }

    private void presentSuccessAlertWithTitle(String title, String message) {
        // Nothing is shown while a PIN prompt or PIN screen is up, so the result is dropped
        // silently in that case.
        if (!mainAct.pinPromptShowing && !(mainAct.navigationController.getTopController() instanceof PinScreenViewController)) {
            String s;
            // A null message falls back to the plain text "Success", which is not passed through
            // localization.
            if (message == null) {
                s = "Success";
            } else
                s = message;
            ArrayList<Field> buttons = new ArrayList<>();
            Field field2 = new Field();
            field2.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            field2.color = "purple";
            field2.image = "icn-ok";
            field2.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                }
            };
            buttons.add(field2);
            mainAct.showAlertView(title, null, s, null, buttons, false, null);
        }
    }

    public void presentFailureAlertWithTitle(final String s) {
        // Shares the PIN-screen guard with the success alert; the title s is shown as the alert's
        // main text under a localized "Failure" heading.
        if (!mainAct.pinPromptShowing && !(mainAct.navigationController.getTopController() instanceof PinScreenViewController)) {
            ArrayList<Field> buttons = new ArrayList<>();
            Field field = new Field();
            field.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            field.color = "gray";
            field.image = "icn-close-white";
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                }
            };
            buttons.add(field);
            mainAct.showAlertView(s, ApiInstance.activityHelper.getLocalizedString("Failure"), null, null, buttons, false, null);
        }
    }

    /**
     * Missing keys fall back to the optInt and optString defaults, so a missing consult_id becomes
     * 0 and the visit number reads "#0".
     */
    public void createCalendarEventWithConsultation(JSONObject consult) {
        final int consultId = consult.optInt("consult_id");
        String consultType = consult.optString("consult_type");
        String patientName = consult.optString("patient_name");
        String eventTitle = ApiInstance.activityHelper.getDisplayBrand() + " " + consultType + " Visit";
        String descriptionTxt = ApiInstance.activityHelper.getDisplayBrand() + " Visit #" + consultId;
        String dateStr = consult.optString("scheduled_dt");
        final String successDescription;
        DateTime scheduledDate = Misc.dateFromPlusRawFormat(dateStr);
        boolean needsReminder = true;
        // An unparsable or missing scheduled_dt puts the event at the current time and turns off
        // the reminder.
        if (scheduledDate == null) {
            scheduledDate = new DateTime(Calendar.getInstance().getTimeInMillis());
            needsReminder = false;
        }
        Calendar startCal = convertUTCDateTimeToLocalDate(scheduledDate);
        Calendar endCal = Calendar.getInstance();
        // Event length is fixed at 1,800,000 ms (30 minutes): a 10:00 start gives a 10:30 end.
        endCal.setTimeInMillis(startCal.getTimeInMillis() + (1000 * 60 * 30));

        StringBuilder sb = new StringBuilder();
        sb.append(consultType).append("\n")
                .append("Visit #").append(consultId)
                .append(" for ").append(patientName)
                .append("\n").append(Misc.fullDateTimeFormatWithTimeZonePlus(timezone, dateStr));
        successDescription = sb.toString();
        // The duplicate check uses the same string as the inserted _ID: consultId 42 gives
        // "428362".
        if (isEventInCal(mainAct, consultId + "8362")) {
            mainAct.dismissAlertView(true);
            presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit already saved to calendar"));
        } else if (hasFullPermission(mainAct) && getDefaultCalendarID(mainAct) != -1) {
            try {
                long eventID = -1;
                ContentResolver cr = mainAct.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startCal.getTimeInMillis());
                values.put(CalendarContract.Events.DTEND, endCal.getTimeInMillis());
                values.put(CalendarContract.Events.TITLE, eventTitle);
                values.put(CalendarContract.Events._ID,consultId + "8362");
                values.put(CalendarContract.Events.DESCRIPTION, descriptionTxt);
                values.put(CalendarContract.Events.CALENDAR_ID, getDefaultCalendarID(mainAct));
                // The event time zone is the device default, matching the local Calendar built by
                // convertUTCDateTimeToLocalDate.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // The new row's ID is the last path segment of the returned Uri; a null Uri leaves
                // eventID at -1, and a segment that is not a number throws and is caught below.
                if (uri != null && uri.getLastPathSegment() != null)
                    eventID = Long.parseLong(uri.getLastPathSegment());
                if (eventID != -1) {
                    if (needsReminder) {
                        ContentValues reminders = new ContentValues();
                        // Adds one alert 15 minutes before the start, tied to the event through
                        // EVENT_ID.
                        reminders.put(CalendarContract.Reminders.MINUTES, 15);
                        reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
                        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                    }
                    presentSuccessAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit event was added"), successDescription);
                } else {
                    presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to calendar"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to calendar"));
            }
        } else {
            // Reached when permission is missing or there is no primary calendar;
            // calendarPromptRejected only shows an alert if consent was never recorded.
            calendarPromptRejected();
        }
    }

    public boolean isEventInCal(Context context, String id) {
        boolean flag = false;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://com.android.calendar/events");
            // Matches rows whose _id equals the given string; any query exception is swallowed and
            // leaves the result false.
            Cursor cur = cr.query(uri, new String[]{CalendarContract.Calendars._ID}, " _id = ? ", new String[]{id}, null);
            if (cur != null && cur.getCount() > 0) {
                if (cur.moveToFirst())
                    flag = true;
            }
            if (cur != null)
                cur.close();
        } catch (Exception e) {

        }
        return flag;
    }

    /**
     * Returns the ID of the last calendar flagged primary, or -1 below API 17, when none is
     * primary, or when the query throws.
     */
    public static int getDefaultCalendarID(MainActivity context) {
        int l = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ContentResolver cr = context.getContentResolver();
            Uri calendars = CalendarContract.Calendars.CONTENT_URI;
            Cursor calCursor = null;
            try {
                calCursor = cr.query(calendars, TDCalendarUtility.EVENT_PROJECTION_17, null, null, null);
                while (calCursor.moveToNext()) {
                    long calID = calCursor.getLong(TDCalendarUtility.PROJECTION_ID_INDEX);
                    // IS_PRIMARY is read as a string and only the exact value "1" counts.
                    if ("1".equals(calCursor.getString(TDCalendarUtility.PROJECTION_IS_PRIMARY))) {
                        // The long ID is cast to int, and each later primary row overwrites the
                        // earlier one.
                        l = (int) calID;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (calCursor != null)
                    calCursor.close();
            }
        }
        return l;
    }

    /**
     * Copies the year, month, day, hour and minute fields into a device-local Calendar, then
     * shifts that instant by the zone's raw offset, plus its DST savings when daylight time
     * applies.
     */
    private Calendar convertUTCDateTimeToLocalDate(DateTime scheduledDate) {
        if (scheduledDate == null) {
            scheduledDate = new DateTime(Calendar.getInstance().getTimeInMillis());
        }
        Calendar calendar = Calendar.getInstance();
        // Joda months run 1 to 12 and Calendar months 0 to 11, hence the minus one; seconds and
        // milliseconds keep the current time's values.
        calendar.set(scheduledDate.getYear(), scheduledDate.getMonthOfYear() - 1,
                scheduledDate.getDayOfMonth(), scheduledDate.getHourOfDay(), scheduledDate.getMinuteOfHour());
        // Example: in a zone at +01:00 with one hour of DST, fields of 14:00 become 15:00 in
        // winter and 16:00 in summer.
        if (calendar.getTimeZone().inDaylightTime(calendar.getTime())) {
            calendar.setTime(new Date(calendar.getTime().getTime() + calendar.getTimeZone().getRawOffset() + calendar.getTimeZone().getDSTSavings()));
        } else {
            calendar.setTime(new Date(calendar.getTime().getTime() + calendar.getTimeZone().getRawOffset()));
        }
        return calendar;
    }

    private void goToSettings() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mainAct.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainAct.startActivity(myAppSettings);
    }
}
