/*
 * Runs network requests for startup screens, app settings, logged-in screens and geofence
 * campaigns on one background looper thread, so posted tasks run one at a time in posting order.
 * Each public request method gets the cached Handler, may check connectivity on the caller's
 * thread, then posts a Runnable that calls the shared API client and passes results to callbacks,
 * static ApiInstance fields or the geofence store. The startup status field is set by these tasks
 * and pushed to the registered listener, so listener calls usually arrive on the background
 * thread; only the no-connection case fires on the caller's thread.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.activeandroid.DatabaseHelper;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs background downloads (screens, settings, geofence campaigns) on a dedicated
 * HandlerThread, so they stay off the main thread, and notifies a listener of app startup status changes.
 */
public final class BackgroundDownloader extends HandlerThread {
    public enum AppStartupStatus {
        // Screens are not ready
        APP_STARTUP_STATUS_NOT_READY,
        // Currently downloading
        APP_STARTUP_STATUS_DOWNLOADING,
        // Retrieved all settings/colors
        APP_STARTUP_STATUS_RETRIEVED_SETTINGS,
        // Screens are available and ready to be used or updated
        APP_STARTUP_STATUS_READY,
        // No network
        APP_STARTUP_STATUS_NO_CONNECTION,
        // Error downloading from server
        APP_STARTUP_STATUS_ERROR
    }

    /**
     * Receives the parsed screen response and is called on the background thread.
     */
    public interface OnCompleteTask {
        void onComplete(URLResponse response);
    }

    /**
     * Receives the raw settings JSON after colors and translations have been applied.
     */
    public interface OnSettingsCompleteTask {
        void onSettingsRetrieved(JSONObject settings);
    }

    /**
     * Starts as NOT_READY and is written by the download tasks on the background thread and by
     * setAppStartupStatus from any caller.
     */
    private AppStartupStatus appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_NOT_READY;
    private ActivityBase activity;
    private Handler handler;
    private AppStartupStatusListener statusListener;

    /**
     * Static, so it is shared by every instance; true only while a campaign task is between its
     * user check and its end.
     */
    public static boolean fetchingGeofencesInProgress = false;

    public void setOnStatusChangedListener(AppStartupStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public AppStartupStatus appStartupStatus() {
        return appStartupStatus;
    }

    public void setAppStartupStatus(AppStartupStatus appStartupStatus) {
        this.appStartupStatus = appStartupStatus;
    }

    public BackgroundDownloader(ActivityBase activity) {
        // Names the thread and passes 1 as its HandlerThread priority.
        super("td__background_downloader", 1);
        this.activity = activity;
        // The thread must be started before getHandler, because getLooper returns null for a
        // thread that is not alive and otherwise waits until the looper is ready.
        start();
        getHandler();
    }

    /**
     * Creates the Handler once and reuses it; returns null if the looper is unavailable, e.g.
     * after the thread has quit, and each caller then does nothing.
     */
    private Handler getHandler() {
        if (handler != null)
            return handler;

        final Looper looper = getLooper();
        if (looper == null) {
            return null;
        }

        handler = new Handler(looper);

        return handler;
    }

    public void callBackgroundDownload(final OnCompleteTask onCompleteTask) {
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        // Connectivity is checked on the calling thread before posting, so the no-connection
        // status is reported at once and no request is queued.
        if (!Misc.isNetworkAvailable(activity)) {
            appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            triggerStatusChange();
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, Object> results = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "screens/background_download", null, false);
                // On success the body is cast to JSONObject, so this endpoint must return an
                // object.
                if (results.first) {
                    // Records the retrieval time in milliseconds before the callback runs.
                    ApiInstance.setPref("pref_last_screens_retrieval", System.currentTimeMillis());
                    // Need to set the activity for the URLResponse parser
                    URLResponse response = new URLResponse(activity, ((JSONObject) results.second));
                    // The callback runs before the status becomes READY, so a listener reacting to
                    // READY sees the screens already handled.
                    onCompleteTask.onComplete(response);

                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_READY;
                    triggerStatusChange();

                    Logger.TDLogI(this, " successfully received initial screens");
                } else {
                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_ERROR;
                    triggerStatusChange();
                    Logger.TDLogE(this, " error retrieving initial screens");
                }
            }
        });
    }

    /**
     * Reports the current status field rather than a passed value; with no listener set the change
     * is only stored.
     */
    private void triggerStatusChange() {
        if (statusListener != null) {
            statusListener.onChanged(appStartupStatus);
        }
    }

    public void retrieveSettings(final OnSettingsCompleteTask onSettingsRetrieved) {
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        if (!Misc.isNetworkAvailable(activity)) {
            appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            triggerStatusChange();
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, Object> results = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "settings", null, false);
                // A successful call whose body is not a JSONObject is treated as an error here.
                if (results.first && results.second instanceof JSONObject) {
                    Logger.TDLogI(this, "successfully retrieved settings");
                    JSONObject response = (JSONObject) results.second;
                    // Colors and translations reach the static stores before the status change and
                    // the callback, so both observers see the new values.
                    setSettingsColors(response);
                    setSettingsTranslations(response);
                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_RETRIEVED_SETTINGS;
                    triggerStatusChange();

                    if (onSettingsRetrieved != null) {
                        onSettingsRetrieved.onSettingsRetrieved(response);
                    }
                } else {
                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_ERROR;
                    triggerStatusChange();
                    Logger.TDLogE(this, "error retrieving settings");
                }
            }
        });
    }

    /**
     * A missing translations object leaves existing translations as they are; parse failures are
     * logged and not rethrown, so settings still count as retrieved.
     */
    private void setSettingsTranslations(JSONObject response) {
        JSONObject translations = response.optJSONObject("translations");
        if (translations == null) {
            return;
        }

        try {
            Localization.parseTranslations(translations);
        } catch (JSONException e) {
            Logger.TDLogI(this, "error parsing translations: " + e.getMessage());
        }
    }

    /**
     * Each color that colorFromHex resolves to something other than the sentinel replaces the
     * matching ApiInstance field; any other result keeps the current value.
     */
    private void setSettingsColors(JSONObject response) {
        JSONObject colors = response.optJSONObject("colors");
        Logger.TDLogI(this, "retrieved settings colors: " + colors);
        // No colors object means nothing changes, though the log line above still records the
        // null.
        if (colors == null) {
            return;
        }

        // Sentinel for a failed parse; colorFromHex gives only opaque colors, so no real color
        // equals the transparent 0.
        int colorNone = 0;
        int colorErrorText = ColorUtils.colorFromHex(colors.optString("error_text_color"), colorNone);
        if (colorErrorText != colorNone) {
            ApiInstance.errorTextColor = colorErrorText;
        }

        int colorError = ColorUtils.colorFromHex(colors.optString("error_color"), colorNone);
        if (colorError != colorNone) {
            ApiInstance.errorColor = colorError;
        }

        int colorSecondary = ColorUtils.colorFromHex(colors.optString("secondary_color"), colorNone);
        if (colorSecondary != colorNone) {
            ApiInstance.secondaryColor = colorSecondary;
        }

        int colorTertiary = ColorUtils.colorFromHex(colors.optString("tertiary_color"), colorNone);
        if (colorTertiary != colorNone) {
            ApiInstance.tertiaryColor = colorTertiary;
        }

        int colorPrimary = ColorUtils.colorFromHex(colors.optString("primary_color"), colorNone);
        if (colorPrimary != colorNone) {
            ApiInstance.primaryColor = colorPrimary;
        }
    }

    /**
     * Makes no connectivity check and sets no status, so its outcome shows only through the
     * callback or the log.
     */
    public void callLoggedInBackgroundDownload(final OnCompleteTask onCompleteTask) {
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The user is read when the task runs, not when it is posted, so a logout in
                // between cancels the request.
                if (ApiInstance.currentUser == null) return;

                // Not logged in, abort
                String loggedInMemberId = ApiInstance.currentUser.getMemberID();
                // A user with no member ID gets an analytics event instead of a request.
                if (loggedInMemberId == null || loggedInMemberId.isEmpty()) {
                    if (ApiInstance.activityHelper != null) {
                        ApiInstance.activityHelper.logEvent(AnalyticsEventType.NETWORK, "logged-in background download: no member_id");
                    }
                    return;
                }

                final HashMap<String, Object> params = new HashMap<>();

                // Pass the demo mode flag on non-production builds
                if (!activity.getResources().getBoolean(R.bool.isProduction) && ApiInstance.getPref("demo_mode_enabled", false)) {
                    params.put("demo_mode_enabled", "1");
                }
                params.put("logged_in_member_id", loggedInMemberId);

                Pair<Boolean, Object> results = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "screens/logged_in_background_download", params, false);
                if (results.first) {
                    // Uses its own preference key, separate from the logged-out screens timestamp.
                    ApiInstance.setPref("pref_last_screens_logged_in__retrieval", System.currentTimeMillis());
                    // Need to set the activity for the URLResponse parser
                    URLResponse response = new URLResponse(activity, ((JSONObject) results.second));
                    onCompleteTask.onComplete(response);
                    Logger.TDLogI(this, " successfully received initial logged in screens");
                } else {
                    Logger.TDLogE(this, "Failed to get logged in screens");
                }
            }
        });
    }

    /**
     * Downloads all campaigns, refreshes the geofences of those that changed, stores their
     * notifications, drops campaigns the server no longer lists, then asks the activity helper to
     * set up geofences. Every path after the user check clears fetchingGeofencesInProgress.
     */
    public void retrieveGeoCampaigns() {
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ApiInstance.currentUser == null) return;

                String loggedInMemberId = ApiInstance.currentUser.getMemberID();
                // Set only after the user check, so a task that returns early never marks a fetch
                // in progress.
                fetchingGeofencesInProgress = true;

                // Fetch all available campaigns
                HashMap<String, Object> params = new HashMap<>();
                params.put("logged_in_member_id", loggedInMemberId);
                Pair<Boolean, Object> results = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "campaigns", params, false);

                if (results.first) {
                    if (results.second instanceof JSONObject) {
                        try {
                            // getJSONArray throws when campaigns is missing; the catch below then
                            // skips all saving and the inactive-campaign cleanup.
                            JSONArray campaigns = ((JSONObject) results.second).getJSONArray("campaigns");
                            ArrayList<String> receivedCampaignNames = new ArrayList<>();

                            Logger.TDLogI(this, "retrieveGeofences, campaigns available: " + campaigns.length());
                            for (int c = 0; c < campaigns.length(); c++) {
                                GeoCampaign campaign = new GeoCampaign();
                                JSONObject campaignJson = campaigns.getJSONObject(c);
                                campaign.name = campaignJson.optString("name");
                                campaign.updatedDate = campaignJson.optLong("updated_date");
                                campaign.radius = campaignJson.optDouble("radius");

                                Logger.TDLogI(this, "retrieveGeofences, fetched campaign: " + campaign.name + ", updated: " + campaign.updatedDate);

                                // Retrieve existing campaign if any
                                GeoCampaign existingCampaign = ApiInstance.data.getGeoCampaignByName(campaign.name);
                                boolean gotNewGeofences = false, savedGeofences = false;

                                if (existingCampaign != null)
                                    Logger.TDLogI(this, "retrieveGeofences, retrieved existing campaign: " + campaign.name + ", geofences: " + existingCampaign.geofences.size() + ", notifications: " + existingCampaign.notifications.size());

                                // Refetches when no campaign is stored or the server's updated
                                // date is at or after the last fetch time; e.g. updated 1000 and
                                // last fetch 900 give 100 >= 0, so geofences are downloaded. The
                                // two values are compared directly, so they must share units.
                                if (existingCampaign == null || (campaign.updatedDate - existingCampaign.lastFetchedDate) >= 0)
                                    gotNewGeofences = true;

                                // A refetch is also forced when Misc.isSdk() is true or
                                // DatabaseHelper.upgradedFrom holds a value other than -1 and
                                // below 5.
                                if (Misc.isSdk() || (DatabaseHelper.upgradedFrom != -1 && DatabaseHelper.upgradedFrom < 5))
                                    gotNewGeofences = true;

                                // Download geofences only if there are newer locations
                                if (gotNewGeofences) {
                                    HashMap<String, Object> campaignParams = new HashMap<>();
                                    campaignParams.put("campaign", campaign.name);
                                    // Reuses the results variable; the campaigns array was already
                                    // extracted, so nothing later reads the earlier value.
                                    results = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "geofences", campaignParams, false);
                                    if (results.first && results.second instanceof JSONObject) {
                                        try {
                                            JSONArray geofences = ((JSONObject) results.second).optJSONArray("geofences");
                                            // An empty or missing geofence list leaves
                                            // savedGeofences false, so a stored campaign keeps its
                                            // old geofences.
                                            if (geofences != null && geofences.length() > 0) {
                                                // Clear old geofences, new ones will be saved
                                                campaign.geofences.clear();
                                                // The fetch time is stamped only when geofences
                                                // arrive, and the date check above compares against
                                                // it next time.
                                                campaign.lastFetchedDate = System.currentTimeMillis();

                                                // Parse the received geofences
                                                for (int g = 0; g < geofences.length(); g++) {
                                                    JSONObject geofenceJson = geofences.getJSONObject(g);
                                                    // Keys t, l, n and r are read as the geofence ID,
                                                    // latitude, longitude and radius.
                                                    String geoId = geofenceJson.optString("t");
                                                    double latitude = geofenceJson.optDouble("l");
                                                    double longitude = geofenceJson.optDouble("n");
                                                    double radius = geofenceJson.optDouble("r");
                                                    TDGeofence geofence = new TDGeofence(campaign, geoId, latitude, longitude, radius);
                                                    campaign.geofences.add(geofence);
                                                    savedGeofences = true;
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.TDLogE(this, "retrieveGeofences error parsing geofence data for campaign : " + campaign.name);
                                        }
                                    }
                                } else {
                                    // existingCampaign cannot be null here, since a null one
                                    // forces gotNewGeofences; the old fetch time is carried over.
                                    campaign.lastFetchedDate = existingCampaign.lastFetchedDate;
                                }

                                // Parse notifications
                                List<Notification> notifications = new ArrayList<>();
                                // getJSONArray throws if a campaign lacks notifications, which
                                // ends the whole loop through the catch below.
                                JSONArray jsonNotifications = campaignJson.getJSONArray("notifications");
                                for (int n = 0; n < jsonNotifications.length(); n++) {
                                    JSONObject notification = jsonNotifications.getJSONObject(n);

                                    String name = notification.optString("name");
                                    String title = notification.optString("title");
                                    String message = notification.optString("message");
                                    String type = notification.optString("type");
                                    int delaySeconds = notification.optInt("delay");
                                    int weekLimit = notification.optInt("week_limit");
                                    int minimumRepeatDelay = notification.optInt("minimum_repeat_delay");
                                    String titleDynamic = notification.optString("title_dynamic");
                                    String messageDynamic = notification.optString("message_dynamic");

                                    Notification parsedNotification = new Notification(campaign, name, title, message, type, delaySeconds, weekLimit, minimumRepeatDelay, titleDynamic, messageDynamic);

                                    // Parse action
                                    JSONObject actionJson = notification.optJSONObject("action");
                                    if (actionJson != null) {
                                        parsedNotification.action = ScreenParser.parseAction(actionJson);
                                        // Sets a back-reference from the parsed action to its
                                        // notification.
                                        parsedNotification.action.notification = parsedNotification;
                                    }

                                    notifications.add(parsedNotification);
                                }

                                // Save notifications to database. Update existing campaign with latest campaign updated date
                                if (gotNewGeofences && savedGeofences) {
                                    // Delete existing campaign (with geofences and notifications) if necessary
                                    if (existingCampaign != null) {
                                        ApiInstance.data.deleteGeoCampaign(existingCampaign);
                                    }
                                    campaign.notifications = notifications;
                                    // A campaign is stored whole only when it has at least one
                                    // parsed geofence; a brand-new campaign whose geofence list
                                    // came back empty is not stored, though its name still counts
                                    // as received below.
                                    ApiInstance.data.saveGeoCampaign(campaign);
                                } else if (existingCampaign != null) {
                                    // Just update old geofence campaign with new notifications/campaign updated date
                                    existingCampaign.updatedDate = campaign.updatedDate;
                                    // Keeps the stored geofences and lastFetchedDate, replacing
                                    // only the notifications and updated date.
                                    ApiInstance.data.updateGeoCampaign(existingCampaign, notifications);
                                }

                                // Every campaign in the response is recorded, stored or not, so
                                // the cleanup below removes only campaigns absent from the
                                // response.
                                receivedCampaignNames.add(campaign.name);
                            }

                            // Delete old campaigns
                            ApiInstance.data.deleteInactiveGeoCampaigns(receivedCampaignNames);
                            fetchingGeofencesInProgress = false;
                            // Runs only after a full pass over the campaigns; any exception skips
                            // it.
                            ApiInstance.activityHelper.prepareGeofences();
                        } catch (JSONException e) {
                            fetchingGeofencesInProgress = false;
                            Logger.TDLogE(this, "retrieveGeofences error fetching data " + e.getMessage());
                        } finally {
                            // The finally block clears the flag on every exit from the try,
                            // including unchecked exceptions.
                            fetchingGeofencesInProgress = false;
                        }
                    } else {
                        fetchingGeofencesInProgress = false;
                    }
                } else {
                    fetchingGeofencesInProgress = false;
                    Logger.TDLogE(this, "retrieveGeofences error fetching data ");
                }

            }
        });
    }
}
