/*
 * Computes the booking window for a date and time picker field from settings in the field's action
 * data: the earliest allowed moment, the latest allowed date, and the half-hour slot labels
 * between a minimum and a maximum hour. minDate and maxDate set the bounds, and isValidDate checks
 * a chosen calendar against both. timesStringArray builds the slot labels, and getTimeFromString
 * parses one back into a calendar whose hour and minute minDate compares. The instance keeps the
 * field, controller and activity given to the constructor, and the controller supplies the
 * timezone ID. Static helpers look up timezones, drop a colon, build midnight calendars and pick a
 * parsing locale.
 */
package com.gardafen.members.sdk.utils;

import android.util.Pair;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class CalendarUtils {

    Field field;
    IFieldControllerActions controller;
    ActivityBase activity;

    public CalendarUtils(ActivityBase activity, IFieldControllerActions controller, Field field) {
        this.field = field;
        this.controller = controller;
        this.activity = activity;
    }

    /**
     * Returns the lead time in seconds that minDate adds to now. It is 0 when there is no
     * action data. It is 259200 (3 days) when the data lacks "allow_schedule_delay" or holds it
     * as something other than a String or Integer. For example, "7200" gives 7200 seconds, which is
     * two hours.
     */
    private int allowedScheduleDelay() {
        if (field.action != null && field.action.data != null)
        {
            if (field.action.data.has("allow_schedule_delay")) {
                //the delay in seconds may be sent as a number or as a string
                Object value = field.action.data.opt("allow_schedule_delay");
                int seconds;
                if (value instanceof String) {
                    seconds = Misc.parseInt((String)value);
                } else if (value instanceof Integer) {
                    seconds = (Integer) value;
                } else {
                    return 259200; //default is 3 days
                }
                return seconds;
            }
            return 259200; //default is 3 days
        }

        return 0;

    }

    /**
     * Gives the last slot hour and the cutoff hour that minDate checks. It is 18 when the action
     * data has no "max_hour" and 24 when there is no action data at all.
     */
    private int getMaxHour() {
        if (field.action != null && field.action.data != null)
        {
            String hours = field.action.data.optString("max_hour", "18");

            return Integer.parseInt(hours);
        }
        return 24;
    }

    /**
     * Supplies the half-hour part of "min_hour": any value containing "30" or ".5", such as "8.5",
     * starts the day at minute 30.
     */
    private int getMinMinute() {
        if (field != null && field.action != null
                && field.action.data != null
                && (field.action.data.optString("min_hour", "0").contains("30")
                || field.action.data.optString("min_hour", "0").contains(".5"))) {
            return 30;
        }
        return 0;
    }

    /**
     * Keeps only the text before the first dot, so "8.5" gives 8 and getMinMinute adds the 30. A
     * result of 0, whether from missing data, the default or an explicit "0", becomes 9.
     */
    public int getMinHour() {
        int minHour = 0;
        if (field != null && field.action != null && field.action.data != null) {
            String minHourStr = field.action.data.optString("min_hour", "0");
            if (minHourStr.contains(".")) {
                String[] minHourSplitted = minHourStr.split("\\.");
                minHourStr = minHourSplitted[0];
            }
            minHour = Integer.parseInt(minHourStr);
        }
        return minHour == 0 ? 9 : minHour;
    }

    /**
     * Get the minimum allowed date for the user's timezone.
     *
     * @return the current date in the user's timezone, as a LocalDate and as a Date.
     */
    public Pair<LocalDate, Date> getAllowedMinDateForTimezone() {
        //get the current date on the user timezone
        LocalDate localDateNowForTimezone = new DateTime().withZone(Misc.timeZone(getTimeZone())).toLocalDate();
        // Joda's toDate gives the start of that calendar day in the device's default zone, so the
        // Date marks the user's current day rather than the current instant.
        return new Pair<>(localDateNowForTimezone, localDateNowForTimezone.toDate());
    }

    /**
     * With the adjust-for-timezone option the bound is simply the user's current day. Otherwise it
     * is now plus the schedule delay, pushed to the next day at the minimum hour and minute in two
     * cases. The first is when the wall-clock hour (not now plus the delay) is past getMaxHour, or
     * equals it with minutes past zero. The second is when curTime is given and now is later in
     * the day than curTime. Example: max hour 18, no delay, default minimum, now 18:05 gives
     * tomorrow at 9:00.
     */
    public Date minDate(GregorianCalendar curTime) {

        if (field.params.contains("TDFieldOptionAdjustForTimezone")) {
            return getAllowedMinDateForTimezone().second;
        }

        Calendar nowCal = new GregorianCalendar();
        Calendar allowedDate = new GregorianCalendar();
        Date minDateDate = new Date(nowCal.getTimeInMillis() + allowedScheduleDelay() * 1000L);
        Calendar minDateCal = new GregorianCalendar();
        minDateCal.setTime(minDateDate);
        allowedDate.setTime(minDateDate);

        boolean tooLateInDay = allowedDate.before(minDateCal) || nowCal.get(Calendar.HOUR_OF_DAY) > getMaxHour() || (nowCal.get(Calendar.HOUR_OF_DAY) == getMaxHour() && nowCal.get(Calendar.MINUTE) > 0);

        boolean currentTimeIsPastMaxTime = false;
        if (curTime != null && (nowCal.get(Calendar.HOUR_OF_DAY) > curTime.get(Calendar.HOUR_OF_DAY) || (nowCal.get(Calendar.HOUR_OF_DAY) == curTime.get(Calendar.HOUR_OF_DAY) && nowCal.get(Calendar.MINUTE) > curTime.get(Calendar.MINUTE)))) {
            currentTimeIsPastMaxTime = true;
        }
        if (tooLateInDay || currentTimeIsPastMaxTime) {
            // GregorianCalendar is lenient by default, so a day-of-year one past the year's end
            // rolls into January of the next year.
            allowedDate.set(Calendar.DAY_OF_YEAR, minDateCal.get(Calendar.DAY_OF_YEAR) + 1);
            allowedDate.set(Calendar.HOUR_OF_DAY, getMinHour());
            allowedDate.set(Calendar.MINUTE, getMinMinute());
        }

        // Truncation matches isValidDate, which also zeroes these fields, so a slot exactly at the
        // bound compares as equal.
        allowedDate.set(Calendar.SECOND, 0);
        allowedDate.set(Calendar.MILLISECOND, 0);
        return allowedDate.getTime();
    }

    /**
     * Returns now with seconds cleared, plus "end_date_interval" seconds. It falls back to 365
     * days when the key is missing (optLong gives 0) or not positive. Example: 604800 allows one
     * week ahead.
     */
    public Date maxDate() {
        long maxDateOffsetMillis = (long) 365 * 24 * 60 * 60 * 1000; // in milliseconds
        if (field != null && field.action != null && field.action.data != null) {
            long seconds = field.action.data.optLong("end_date_interval"); //interval in seconds
            if (seconds > 0) {
                maxDateOffsetMillis = seconds * 1000;
            }
        }
        Calendar now = new GregorianCalendar();
        now.getTimeInMillis();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return new Date(now.getTimeInMillis() + maxDateOffsetMillis);
    }

    /**
     * Lists labels every half hour from the minimum to the maximum hour inclusive. Example:
     * min_hour "8.5" and max_hour "18" give "8:30 AM", "9:00 AM" … "12:00 PM" … "6:00 PM". Halves
     * are exact in binary floating point, so stepping by 0.5 never drifts and the == 0.5 test is
     * reliable.
     */
    public String[] timesStringArray() {
        ArrayList<String> times = new ArrayList();

        float start = getMinHour();
        float end = (float) getMaxHour();

        if (getMinMinute() != 0) {
            start = (float) (start + 0.5);
        }

        float currentTime = start;
        while (currentTime <= end) {
            String pm = " AM";
            if (currentTime >= 12) {
                pm = " PM";
            }
            int t = ((int) currentTime % 12);
            // Hour 12 and hour 0 both give 0 modulo 12, and the 12-hour clock shows them as 12.
            t = (t == 0) ? 12 : t;
            times.add(t + ":" + (((currentTime - ((int) currentTime)) == 0.5) ? "30" : "00") + pm);
            currentTime = (float) (currentTime + 0.5);
        }

        return times.toArray(new String[times.size()]);
    }

    /**
     * Checks if the calendar date is between minDate and maxDate.
     * @param currentTime The reference time used for calculating minDate.
     * @param calendar The calendar whose date and time will be checked; its seconds and milliseconds are cleared.
     * @param compareOnlyDates If this is true then minDate is calculated without the reference time.
     * @return True if the calendar is between minDate and maxDate, false otherwise.
     */
    public boolean isValidDate(GregorianCalendar currentTime, GregorianCalendar calendar,
                               boolean compareOnlyDates) {
        // The caller's calendar is changed in place. Its seconds and milliseconds are cleared to
        // line up with minDate's truncated bound.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Passing null to minDate skips the time-of-day comparison with curTime, so only the
        // cutoff hour and the delay can move the bound.
        if (compareOnlyDates) {
            return calendar.getTimeInMillis() >= minDate(null).getTime()
                    && calendar.getTimeInMillis() <= maxDate().getTime();
        }
        return calendar.getTimeInMillis() >= minDate(currentTime).getTime()
                && calendar.getTimeInMillis() <= maxDate().getTime();
    }

    /**
     * Parses the labels timesStringArray builds ("6:30 PM"), or "18:30" when the international
     * option is set. Only the time is parsed, so the date part is the epoch day and only hour and
     * minute are meaningful. Any parse failure, including null input, returns null.
     */
    public GregorianCalendar getTimeFromString(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
        if (field.params.contains("TDFieldOptionInternationalFormat")) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        }
        Date timeDate = null;
        try {
            timeDate = dateFormat.parse(time);
            GregorianCalendar timeDateCal = new GregorianCalendar();
            timeDateCal.setTimeInMillis(timeDate.getTime());
            return timeDateCal;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns the controller's zone ID, or the device default ID when that is null or empty.
     * getAllowedMinDateForTimezone uses it.
     */
    public String getTimeZone() {
        String timeZoneId = controller.getTimeZone();
        if (timeZoneId == null || timeZoneId.isEmpty()) {
            timeZoneId = TimeZone.getDefault().getID();
        }
        return timeZoneId;
    }

    /**
     * Java maps an unrecognised non-empty ID to GMT rather than to the device zone.
     */
    public static TimeZone getTimeZone(IFieldControllerActions controller) {
        TimeZone timeZone;
        String timeZoneId = controller.getTimeZone();
        if (timeZoneId != null && !timeZoneId.isEmpty()) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        } else {
            timeZone = TimeZone.getDefault();
        }
        return timeZone;
    }

    /**
     * Removes only the last colon, as in "10:00+05:00" becoming "10:00+0500". Input without a
     * colon, including an empty string, comes back unchanged.
     */
    public static String removeTimezoneColon(String date) {
        int atTimezone = date.lastIndexOf(":");
        if (atTimezone == -1) return date;
        return date.substring(0, atTimezone) + date.substring(atTimezone + 1);
    }

    /**
     * Midnight of the current day in the given zone, with every time field zeroed.
     */
    public static Calendar getCleanCalendar(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The quotes make 'Z' a literal letter, so a pattern with it neither writes nor reads a real
     * zone offset.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String TIME_FORMAT = "hh:mm aa";

    /**
     * Uppercasing and stripping dots lets "p.m." count as PM. English is then forced so the AM/PM
     * markers parse whatever the device locale is.
     */
    public static SimpleDateFormat dateFormatWithLocale(String timeString, String dateFormat) {
        String time = timeString.toUpperCase().replace(".", "");
        boolean is12Hour = !time.isEmpty() && (time.contains("AM") || time.contains("PM"));

        // 12 hour times use Locale.ENGLISH so the AM/PM markers are recognized,
        // otherwise the default locale is used
        return is12Hour ?
            new SimpleDateFormat(dateFormat, Locale.ENGLISH)
            :
            new SimpleDateFormat(dateFormat);
    }

}
