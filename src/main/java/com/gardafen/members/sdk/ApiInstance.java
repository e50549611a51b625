/*
 * Holds the SDK's process-wide state in static fields (app context, preferences, current user,
 * colors, fonts) and wraps SharedPreferences and Matomo tracking around it. The preference helpers
 * go through prefs and prefsEditor and fall back to defaults or do nothing while those are unset.
 * Every Matomo screen or event passes through trackHelper, which tags the hit with platform,
 * device settings, package name, registered dimensions and the user's tracking data, then sends it
 * with a tracker built on first use. appContext must be set before fonts load or tracking starts,
 * and GardafenAPI.tasBaseUrl before the first tracker is built.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ChatBubble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

public final class ApiInstance
{
    /**
     * Replaced by every new ApiInstance, since the constructor stores itself here; getApiInstance
     * creates one only when none is stored.
     */
    private static ApiInstance apiInstance;
    public static ActivityHelper activityHelper;
    public static GardafenAPI gardafenAPI;
    public static Context appContext;
    static int headerHeight;

    static Integer headerResId;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static DataManager dataManager;
    public static Data data;
    public static User currentUser;
    public static Tracker piwikTracker;
    public static BackgroundDownloader backgroundDownloader;
    public int screenHeight;
    public static float scaledDensity;
    public static boolean isAutomatedTesting;
    public static boolean sdkDemoModeEnabled = false;

    /**
     * Keys used in SharedPreferences; getDeviceSettings reads the two location keys by their
     * literal strings, so changing PREF_LOCATION_ALLOWED or PREF_MONITORING_LOCATION_ENABLED also
     * means changing those literals.
     */
    public static final String PREF_APP_LOCKOUT = "pref_app_lockout";
    public static final String PREF_DID_LOG_IN = "pref_did_log_in";
    public static final String PREF_ALERT_VIEW = "pref_alert_view";
    public static final String PREF_LAST_OPENED_CONSULT_ID = "pref_consult_id";
    public static final String PREF_LAST_PROCESSED_CONSULT_STATUS = "pref_consult_status";
    public static final String PREF_SERVER = "pref_server";
    public static final String PREF_DEMO_MODE_ENABLED = "demo_mode_enabled";
    public static final String PREF_POLLING_MAX_TIME = "pref_polling_max_time";
    public static final String PREF_POLLING_CONFIG_FAILURE_COEFF = "pref_polling_config_failure_coeff";
    public static final String PREF_POLLING_CONFIG_FOREGROUND_DELAY = "pref_polling_config_foreground_delay";
    public static final String PREF_POLLING_CONFIG_BACKGROUND_DELAY = "pref_polling_config_background_delay";
    public static final String PREF_WAITING_ROOM_POLLING_START = "pref_waiting_room_polling_start";
    public static final String PREF_MONITORING_LOCATION_ENABLED = "pref_monitoring_location_enabled";
    public static final String PREF_LOCATION_ALLOWED = "pref_location_allowed";
    public static final String PREF_CALENDAR_ACCESS_ALLOWED = "pref_calendar_allowed";
    public static final String PREF_LAST_SCREENS_RETRIEVAL = "pref_last_screens_retrieval";
    public static final String PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL = "pref_last_screens_logged_in__retrieval";
    /**
     * Maps a message key to its translated text; ActivityHelper.getLocalizedString falls back to
     * the key itself when an entry is missing.
     */
    public static HashMap<String, String> translations = new HashMap();
    public static boolean videoConsultRunning = false;
    public static boolean userInteractionEnabled = true;
    static URLResponse sdkUrlResponse;
    public static String apiKey;
    public static boolean isProduction;
    public static View headerView;
    public static long lastRequestTime = -1L;
    public static float lastNavLevel = -1.0F;
    public static String theme = "";
    public static Typeface EFFRA_LIGHT;
    public static Typeface EFFRA_LIGHT_ITALIC;
    public static Typeface EFFRA_REGULAR;
    public static Typeface EFFRA_REGULAR_ITALIC;
    public static Typeface EFFRA_MEDIUM;
    public static Typeface EFFRA_MEDIUM_ITALIC;
    public static Typeface EFFRA_BOLD;
    public static Typeface EFFRA_BOLD_ITALIC;

    public static int pollingConsultId = -1;

    public static boolean isRootedDevice = false;

    public static float density;

    /**
     * Extra Matomo dimensions by id, filled by setTrackingDimension and added to every screen and
     * event hit; a second put for the same id replaces the earlier value.
     */
    private static Map<Integer, String> trackingDimensions = new HashMap();

    public static Integer primaryColor;
    public static Integer secondaryColor;
    public static Integer tertiaryColor;
    public static Integer errorColor;
    public static Integer errorTextColor;


    public ApiInstance()
    {
        apiInstance = this;
    }

    public static Context getContext()
    {
        return appContext;
    }

    /**
     * The default button corner radius in pixels: 4 dp at the screen density.
     */
    public static void populateTypefaces()
    {
        // Each font loads only while its field is null, so repeated calls do no work; appContext
        // must be set and the asset files present, or createFromAsset throws.
        if (EFFRA_LIGHT == null)
        {
            EFFRA_LIGHT = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
        }
        if (EFFRA_LIGHT_ITALIC == null)
        {
            EFFRA_LIGHT_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
        }
        if (EFFRA_REGULAR == null)
        {
            EFFRA_REGULAR = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
        }
        if (EFFRA_REGULAR_ITALIC == null)
        {
            EFFRA_REGULAR_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
        }
        if (EFFRA_MEDIUM == null)
        {
            EFFRA_MEDIUM = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
        }
        if (EFFRA_MEDIUM_ITALIC == null)
        {
            EFFRA_MEDIUM_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
        }
        if (EFFRA_BOLD == null)
        {
            EFFRA_BOLD = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
        }
        if (EFFRA_BOLD_ITALIC == null)
        {
            EFFRA_BOLD_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
        }
    }

    /**
     * The setters do nothing while prefsEditor is unset, and write synchronously with commit,
     * ignoring its result; all of them share one editor.
     */
    public static void setPref(String key, boolean value)
    {
        if (prefsEditor == null)
        {
            return;
        }
        prefsEditor.putBoolean(key, value).commit();
    }

    /**
     * The getters return the given default while prefs is unset, as well as when the key is
     * absent.
     */
    public static boolean getPref(String key, boolean defaultValue)
    {
        if (prefs != null)
        {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setPref(String key, String value)
    {
        if (prefsEditor == null)
        {
            return;
        }
        prefsEditor.putString(key, value).commit();
    }

    public static String getPref(String key, String defaultValue)
    {
        if (prefs != null)
        {
            return prefs.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setPref(String key, long value)
    {
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putLong(key, value).commit();
    }

    public static long getPref(String key, long defaultValue)
    {
        if (prefs != null)
        {
            return prefs.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setPref(String key, float value)
    {
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putFloat(key, value).commit();
    }

    public static float getPref(String key, float defaultValue)
    {
        if (prefs != null)
        {
            return prefs.getFloat(key, defaultValue);
        }
        return defaultValue;
    }

    public static void removePref(String key)
    {
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.remove(key).commit();
    }

    /**
     * Screen hits carry the same dimensions as events; data must already be set, and nothing is
     * sent when the tracker cannot be built.
     */
    static void trackPiwikScreen(String screenName)
    {
        data.currentUser();
        Tracker tracker = getTracker();
        if (tracker != null) {
            trackHelper().screen(screenName).with(tracker);
        }
    }

    /**
     * Default corner radius of buttons, as CallToActionButton draws them.
     */
    public static float getCornerRadius()
    {
        return ChatBubble.getCornerRadius();
    }

    // No setting turns the Pulse design revision on, so the form fields keep their first design.
    public static boolean useDesignPulseRev1() {
        return false;
    }

    /**
     * "accessibility" is Context.ACCESSIBILITY_SERVICE; touch exploration is the mode a screen
     * reader such as TalkBack turns on. Without appContext this reports false.
     */
    public static boolean isTalkbackEnabled()
    {
        if (appContext != null)
        {
            AccessibilityManager accManager = (AccessibilityManager)appContext.getSystemService("accessibility");
            return accManager.isTouchExplorationEnabled();
        }
        return false;
    }

    /**
     * Builds a sorted, comma-separated summary of device settings for dimension 3. Example: both
     * location prefs true, a user with a PIN but no fingerprint sign-in, location permission
     * granted, not rooted, no screen reader, scaledDensity 3.3 and density 3.0 give
     * "font_size_1.10, geofencing, location, pin".
     */
    public static String getDeviceSettings()
    {
        List<String> settings = new ArrayList();
        boolean isLocationAllowed = getPref("pref_location_allowed", false);
        boolean isMonitoringLocationAllowed = getPref("pref_monitoring_location_enabled", false);
        if ((isLocationAllowed) && (isMonitoringLocationAllowed))
        {
            settings.add("geofencing");
        }
        if ((currentUser != null) && (currentUser.pin != null))
        {
            settings.add("pin");
            if (currentUser.getFingerprintSI()) {
                settings.add("fingerprint");
            }
        }
        if (LocationHandler.locationPermissionGranted(appContext)) {
            settings.add("location");
        }
        if (isRootedDevice) {
            settings.add("root");
        }
        if (isTalkbackEnabled()) {
            settings.add("voice_assistant");
        }
        // Ratio of font scale to display density with two decimals; String.format uses the default
        // locale, so some locales print a comma instead of a dot.
        settings.add("font_size_" + String.format("%.2f", new Object[] { Float.valueOf(scaledDensity / density) }));

        // Natural string order, so the output does not depend on the order in which the checks
        // run.
        Collections.sort(settings);

        // Strips the brackets from List.toString, leaving entries joined by ", "; the font entry
        // is always added, so the result is never empty.
        return settings.toString().replace("[", "").replace("]", "");
    }

    /**
     * Null when the tracker cannot be built.
     */
    public static String getPiwikID()
    {
        Tracker tracker = getTracker();
        return tracker != null ? tracker.getUserId() : null;
    }

    /**
     * Sends a Matomo event with the given category, event as its action and action as its name;
     * data must already be set.
     */
    static void trackPiwikEvent(String event, String category, String action)
    {
        data.currentUser();

        Tracker tracker = getTracker();
        if (tracker != null)
        {
            trackHelper().event(category, event).name(action).with(tracker);
        }
    }

    /**
     * Dimensions are added in a fixed order: 2 is the platform, 3 the device settings, 4 the
     * package name, then the registered ones, then the user's tracking data. Device settings are
     * recomputed on each call, so every hit reflects the current state.
     */
    private static TrackHelper trackHelper()
    {
        TrackHelper helper = TrackHelper.track().dimension(2, "android").dimension(3, getDeviceSettings()).dimension(4,
                appContext.getPackageName());

        for (int key : trackingDimensions.keySet())
        {
            helper.dimension(key, trackingDimensions.get(Integer.valueOf(key)));
        }
        setTrackingDataDimensions(helper);

        return helper;
    }

    public static void setTrackingDimension(int id, String value)
    {
        trackingDimensions.put(Integer.valueOf(id), value);
    }

    /**
     * trackingData is a JSON object whose keys are dimension ids, so {"5":"gold"} sets dimension 5
     * to "gold". Keys for which Misc.parseInt yields -1, and null values, are skipped. Malformed
     * JSON or any other exception ends the loop quietly, keeping the dimensions already added.
     */
    private static void setTrackingDataDimensions(TrackHelper helper)
    {
        if ((currentUser == null) || (currentUser.trackingData == null)) {
            return;
        }
        try
        {
            JSONObject additionalDimensions = new JSONObject(currentUser.trackingData);

            Iterator<String> keys = additionalDimensions.keys();
            while (keys.hasNext())
            {
                String key = keys.next();

                int dimension = Misc.parseInt(key);
                Object valueObject = additionalDimensions.opt(key);

                if ((dimension != -1) &&
                        (valueObject != null))
                {
                    helper.dimension(dimension, valueObject.toString());
                }
            }
        }
        catch (Exception localException) {}
    }

    /**
     * Sends queued hits now instead of waiting for the tracker's own dispatch schedule.
     */
    public static void dispatchPiwikEvents()
    {
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.dispatch();
        }
    }

    /**
     * Synchronized so concurrent first calls build only one tracker. The URL appends
     * piwik/piwik.php to tasBaseUrl, adding a slash when missing: "base" and "base/" both give
     * "base/piwik/piwik.php". The site id comes from the piwik_site_id integer resource. A
     * failure, including a null base URL, is logged and returns null, and the next call tries
     * again.
     */
    private static synchronized Tracker getTracker()
    {
        if (piwikTracker != null) {
            return piwikTracker;
        }
        try
        {
            String baseUrl = GardafenAPI.tasBaseUrl;
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            String url = baseUrl + "piwik/piwik.php";
            int siteId = appContext.getResources().getInteger(R.integer.piwik_site_id);
            Logger.TDLogI(ApiInstance.class, "setting piwik , url:" + url + " ,siteId: " + siteId);
            return piwikTracker = new TrackerBuilder(url, siteId, "Android Tracker").build(Matomo.getInstance(appContext));
        }
        catch (Exception e)
        {
            Logger.TDLogE(ApiInstance.class, "Piwik url is malformed: " + e);
        }
        return null;
    }

    /**
     * Creates an instance only when none is stored yet.
     */
    public static ApiInstance getApiInstance()
    {
        if (apiInstance == null) {
            apiInstance = new ApiInstance();
        }
        return apiInstance;
    }
}
