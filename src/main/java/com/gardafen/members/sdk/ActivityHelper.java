/*
 * Gives the SDK overridable hooks for notifications, analytics, geofencing, localization and
 * branding, with most hooks left as no-ops or fixed defaults. createNotification builds an
 * alarm-category notification whose tap opens a given activity, and trackEvent sends events to
 * Matomo through ApiInstance and, on request, to the host app's listener. prepareGeofences asks
 * the fused location provider for the last known location and hands it to a lazily created
 * GeofenceHandler. Several methods read ApiInstance static state, so its appContext must be set
 * before they run.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.geofence.GeofenceHandler;

import java.util.HashMap;
import java.util.Map;

public class ActivityHelper
{
    protected GeofenceHandler geofenceHandler;

    public Notification createNotification(String title, String message, Context context, Class<?> activity,
                                           Map<String, String> data, boolean createNotifChannel, String notifChannelId)
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icn_stat)
                                                                .setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentTitle(title);

        // Only with createNotifChannel set does the notification get the app's raw phone_ring
        // sound and the device vibrate; the vibration starts while this method runs, not when the
        // notification is posted.
        if (createNotifChannel)
        {
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring");
            mBuilder.setSound(soundUri);

            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
            {
                // Repeat index -1 plays the pattern once: a 100 ms wait, then six 1500 ms buzzes
                // separated by five 2500 ms pauses, 21.6 seconds in all (100 + 9000 + 12500 ms).
                vibrator.vibrate(new long[] { 100L, 1500L, 2500L, 1500L, 2500L, 1500L, 2500L, 1500L, 2500L, 1500L, 2500L, 1500L }, -1);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // "alarm" is the value of Notification.CATEGORY_ALARM; notification categories exist
            // only from API 21, hence the version check.
            mBuilder.setCategory("alarm");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (notifChannelId != null)
            {
                mBuilder.setChannelId(notifChannelId);
            }
        }

        Intent returnIntent = new Intent();
        if (data != null)
        {
            // addPushData is empty in this class, so the map reaches the intent's extras only if a
            // subclass overrides it.
            addPushData(returnIntent, data);
        }
        returnIntent.setClass(context, activity);

        // With FLAG_UPDATE_CURRENT, a later notification with request code 0
        // replaces the extras of an earlier pending intent to the same activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        return mBuilder.build();
    }

    /**
     * Logs the event, then sends it to Matomo. With notifyCallerApp set, a registered host-app
     * listener gets a map holding type "event" and the event name, and trackAppsFlyerEvent gets
     * success=true, which in this class only logs.
     */
    public void trackEvent(String event, String category, String action, boolean notifyCallerApp)
    {
        Logger.TDLogI(ApiInstance.class, " analytics event: " + event + ", category: " + category + ", label: " + action);
        ApiInstance.trackPiwikEvent(event, category, action);

        if (notifyCallerApp)
        {
            Gardafen.TrackingEventListener listener = Gardafen.getTrackingEventListener();
            if (listener != null)
            {
                HashMap<String, String> eventMap = new HashMap();
                eventMap.put("type", "event");
                eventMap.put("name", event);
                listener.onTrackingEvent(eventMap);
            }

            Map<String, Object> values = new HashMap();
            values.put("success", Boolean.valueOf(true));
            trackAppsFlyerEvent(event, values);
        }
    }

    public void trackEvent(String event, String category, String action)
    {
        trackEvent(event, category, action, false);
    }

    public void trackAppsFlyerEvent(String eventName, Map<String, Object> values)
    {
        String logString = String.valueOf(values);
        Logger.TDLogI(ApiInstance.class, " App Flyer analytics event: " + eventName + ", values: " + logString);
    }

    public void trackAppsFlyerEvent(String event, String category, String action)
    {
        Logger.TDLogI(ApiInstance.class, " App Flyer analytics event: " + event + ", category: " + category + ", label: " + action);
    }

    public void trackScreen(String screenName)
    {
        ApiInstance.trackPiwikScreen(screenName);
    }

    public void prepareGeofences()
    {
        if (geofenceHandler == null)
        {
            geofenceHandler = new GeofenceHandler();
        }
        try
        {
            // Needs ApiInstance.appContext; the result arrives later on the listener, so geofences
            // are not yet set when this method returns.
            final Task<Location> lastLocationTask = LocationServices.getFusedLocationProviderClient(ApiInstance.appContext).getLastLocation();
            lastLocationTask.addOnCompleteListener(task -> {

                // Failed lookups are dropped; a successful one can still hold a null location when
                // none is cached, and that null is passed on to the handler.
                if (lastLocationTask.isSuccessful())
                {
                    onLastLocationReceived(lastLocationTask.getResult());
                }
            });
        }
        catch (NoSuchMethodError e)
        {
        }
    }

    public void onLastLocationReceived(Location lastLocation)
    {
        if (geofenceHandler == null)
        {
            geofenceHandler = new GeofenceHandler();
        }
        geofenceHandler.setGeofences(lastLocation);
    }

    public void clearGeofences() {}

    public void initData(Context context) {}

    public Class getLaunchActivity()
    {
        return MainActivity.class;
    }

    public void registerDeviceInfoForPush() {}

    public void markPushNotificationOpened(int notificationId) {}

    public void addPushData(Intent intent, Map<String, String> data) {}

    /**
     * Card scanning is off in this class: this returns false, runCardIOIntent does nothing and
     * getCreditCardInfo returns null.
     */
    public boolean canReadCardWithCardIO()
    {
        return false;
    }

    public void beginInteraction(String identifier) {}

    public void endInteraction(String identifier) {}

    /**
     * Looks up message in ApiInstance.translations, falling back to message itself, then formats
     * it with the device locale. For "%d items" with no translation and args 3, the result is "3
     * items". If formatting throws, for example a String passed for %d or a null appContext, the
     * error is logged and the unformatted text is returned.
     */
    public String getLocalizedString(String message, Object... args)
    {
        String res = ApiInstance.translations.get(message);
        if (res == null)
        {
            res = message;
        }
        try
        {
            return String.format(ApiInstance.appContext.getResources().getConfiguration().locale, res, args);
        }
        catch (Exception ex)
        {
            Logger.TDLogE(this, "getLocalizedString error: " + ex.getMessage() + ", for string: " + res);
        }
        return res;
    }

    public String getDisplayBrand()
    {
        // Each display getter turns a missing Gardafen value into an empty string, so callers
        // never get null.
        return Gardafen.getDisplayBrand() == null ? "" : Gardafen.getDisplayBrand();
    }

    public String getDisplayPhone()
    {
        return Gardafen.getDisplayPhone() == null ? "" : Gardafen.getDisplayPhone();
    }

    public String getDisplayEmail()
    {
        return Gardafen.getDisplayEmail() == null ? "" : Gardafen.getDisplayEmail();
    }

    public void logEvent(AnalyticsEventType type, String tag) {}

    public void logEvent(AnalyticsEventType type, String tag, Map<String, String> parameters) {}

    public void runCardIOIntent(MainActivity activity) {}

    public CreditCardScanInfo getCreditCardInfo(Intent intent)
    {
        return null;
    }

    public void logException(Exception ex) {}

    public boolean useCrashlytics()
    {
        return false;
    }
}
