package com.gardafen.members.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.SDKConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class whose one instance, built by getInstance, holds the application context, the pending
 * login token and the registration status; the rest of what it configures lives in static fields
 * of ApiInstance and SDKHelper, so those settings are shared by the whole process and stay in
 * place across logout unless a method here resets them.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Gardafen {
    // static
    private static final String ERROR_TASK_CANCELLED = "task cancelled";

    // Callback pair used by login, route and consult methods; the network methods post their
    // result through a Handler created on the thread that made the request, so callbacks arrive on
    // that thread's Looper rather than on the worker thread.
    public interface OnCompleteListener {
        void onSuccess();
        /**
         * The methods here pass the server or transport code when they have one, 0 with an empty
         * or registration message when a response has no screens or login parsing fails, and 500
         * with "task cancelled" when the TDTask was cancelled while the request ran.
         */
        void onFailure(int code, String errorMessage);
    }
    // Variant of OnCompleteListener that carries a boolean on success; its onFailure follows the
    // same code and message contract.
    @SuppressWarnings("unused")
    public interface OnCompleteWithResultListener {
        void onSuccess(boolean result);
        void onFailure(int code, String errorMessage);
    }
    // Success variant carrying a parsed JSON object; failures follow the same contract as
    // OnCompleteListener.
    public interface OnCompleteWithJSONObjectListener {
        void onSuccess(JSONObject object);
        void onFailure(int code, String errorMessage);
    }
    // Used by getConsults and getMessages, which call onSuccess only when the response body is a
    // JSON array; any other body shape ends in onFailure.
    public interface OnCompleteWithJSONArrayListener {
        void onSuccess(JSONArray object);
        void onFailure(int code, String errorMessage);
    }
    // Receives tracking events as string key and value maps; the listener is kept in SDKHelper and
    // handed out through the static getTrackingEventListener, so other SDK classes can reach it
    // without a Gardafen instance.
    @SuppressWarnings("EmptyMethod")
    public interface TrackingEventListener {
        void onTrackingEvent(HashMap<String, String> eventInfo);
    }
    // Geofence callback; the map is a raw HashMap, so handlers must cast keys and values
    // themselves.
    public interface OnGeofenceEventListener {
        void onEvent(HashMap eventInfo);
    }
    // Reports an error message together with a flag telling whether it is fatal; the listener is
    // held statically in SDKHelper.
    public interface ErrorEventListener {
        void onError(String message, boolean isFatal);
    }
    // Receives a status bar view and a float array; the listener is held in SDKHelper and read
    // back through getProgressStatusListener.
    public interface ProgressStatusListener {
        void onChange(View statusBar, float[] floatArray);
    }

    // Registered is set only by a successful loginWithToken; setRegistrationStatus writes NotValid
    // or NotRegistered from the server's flags and Unknown otherwise, and logout and a failed
    // login transport return to Unknown. needsRegistration reacts to NotRegistered alone.
    public enum TDRegistrationStatus {TDRegistrationStatusUnknown, TDRegistrationStatusNotRegistered, TDRegistrationStatusNotValid, TDRegistrationStatusRegistered};
    // Alert kinds accepted by setAlertMessage.
    public enum TDAlert {TDAlertLocationServicesDisabled};
    // Each of the ten routes maps to one server path in registrationPath and to one launcher in
    // callRoute; a new constant needs a case in both switches, or registrationPath returns an
    // empty path and callRoute returns null for it.
    public enum TDRoute {TDRouteDashboard, TDRouteRequestConsult, TDRouteMessageCenter, TDRouteMedicalInfo, TDRouteConsultList, TDRouteAccountSettings, TDRouteBackCare, TDRouteExpertMedicalOpinion, TDRouteFindBestDoctor, TDRouteSymptomChecker};

    // Writes all five colour slots unconditionally, so a null argument stores null in that slot
    // instead of keeping the earlier colour.
    public void setColors(Integer primary, Integer secondary, Integer tertiary, Integer error, Integer errorText) {
        ApiInstance.primaryColor = primary;
        ApiInstance.secondaryColor = secondary;
        ApiInstance.tertiaryColor = tertiary;
        ApiInstance.errorColor = error;
        ApiInstance.errorTextColor = errorText;
    }

    // Same as the five-argument form but leaves ApiInstance.errorTextColor untouched, so an error
    // text colour set earlier stays in effect.
    public void setColors(Integer primary, Integer secondary, Integer tertiary, Integer error) {
        ApiInstance.primaryColor = primary;
        ApiInstance.secondaryColor = secondary;
        ApiInstance.tertiaryColor = tertiary;
        ApiInstance.errorColor = error;
    }

    // Picks the test base URL from a short environment name, then stores the key. The name is
    // lowercased and every character other than a-z, 0-9, hyphen, underscore and dot is dropped; a
    // null or empty name, or one that is empty after stripping, leaves the current base URL as it
    // was.
    public void setTestApiKey(String theApiKey, String url) {
        if (url != null && !url.isEmpty()) {
            // Example: "QA 1!" becomes "qa1" and "Stage.EU" becomes "stage.eu"; the space and the
            // exclamation mark are removed.
            String sanitizedUrl = url.toLowerCase().replaceAll("[^a-z0-9\\-\\_.]", "");
            if (!sanitizedUrl.isEmpty()) {
                // Four outcomes, tried in order: if SDKConfig accepts the sanitized name, the url
                // argument as passed in (case included) becomes the base; the name "sales" selects
                // the fixed sales host; a name with a dot goes into the dotted host pattern;
                // anything else is joined with a hyphen into the hyphenated host pattern.
                if (SDKConfig.INSTANCE.setUrl(sanitizedUrl))
                    GardafenAPI.tasBaseUrl = url;
                else if (sanitizedUrl.equals("sales"))
                    GardafenAPI.tasBaseUrl = "https://mobile-sales.gardafen.com";
                else if (sanitizedUrl.contains(".")) {
                    // The name is inserted between the fixed prefix and suffix, so "stage.eu"
                    // keeps its dot inside the host, while "qa1" has no dot and falls through to
                    // the hyphen-joined form below.
                    GardafenAPI.tasBaseUrl = "https://mobile-api." + sanitizedUrl + ".gardafen.io";
                }
                else
                    GardafenAPI.tasBaseUrl = "https://mobile-api-" + sanitizedUrl + ".gardafen.com";
            }
        }
        // The key is stored only after the base URL is chosen, so the GardafenAPI instance is built
        // with the new URL already in place.
        setTestApiKey(theApiKey);
    }

    // Stores the key and, when a context is held, fetches the GardafenAPI object for it; a null
    // key returns at once and changes nothing. It does not set useProductionEndpoint, which
    // isVideoDemoModeActive needs to stay false.
    public void setTestApiKey(String apiKey) {
        if (apiKey == null) return;

        ApiInstance.apiKey = apiKey;
        if (this.context != null) {
            // ApiInstance.gardafenAPI is what most network methods check first; without a context
            // it keeps its earlier value and only ApiInstance.apiKey changes.
            ApiInstance.gardafenAPI = GardafenAPI.getInstance(this.context, apiKey);
        }
    }

    // Production form: after the same character stripping as setTestApiKey (only a-z, 0-9, '-',
    // '_' and '.' survive), the result is stored as tasBaseUrl directly, with none of the host
    // templates the test form applies.
    public void setApiKey(String apiKey, String url) {
        if (url != null && !url.isEmpty()) {
            url = url.toLowerCase().replaceAll("[^a-z0-9\\-\\_.]", "");
            if (!url.isEmpty()) {
                GardafenAPI.tasBaseUrl = url;
            }
        }
        setApiKey(apiKey);
    }

    // Marks the production endpoint before building the API object; nothing in this class sets the
    // flag back, so isVideoDemoModeActive returns false for the rest of the process once this has
    // run.
    public void setApiKey(String apiKey) {
        if (apiKey == null) return;

        ApiInstance.apiKey = apiKey;
        GardafenAPI.useProductionEndpoint = true;
        if (this.context != null) {
            ApiInstance.gardafenAPI = GardafenAPI.getInstance(this.context, apiKey);
        }
    }

    // Only records the request; the effective state comes from isVideoDemoModeActive, which also
    // requires the non-production endpoint.
    public void setVideoDemoMode(boolean isActive) {
        ApiInstance.sdkDemoModeEnabled = isActive;
    }

    // True only when demo mode was requested and setApiKey has not switched to production.
    // startVideo reads this on its worker thread to send the demo consult id instead of a real
    // one.
    public boolean isVideoDemoModeActive() {
        return !GardafenAPI.useProductionEndpoint && ApiInstance.sdkDemoModeEnabled;
    }

    // Does nothing until an API object exists. Clears the in-memory session (status back to
    // Unknown, pending token, current user) and asks GardafenAPI to delete stored credentials; the
    // display brand, phone and email from the last login stay, since only this class can reach
    // SDKHelper.
    public void logout() {
        if (ApiInstance.gardafenAPI == null) return;

        regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
        // With the token gone, dashboard and callRoute can no longer divert to registration until
        // a new token is supplied.
        loginTokenString = null;
        ApiInstance.currentUser = null;
        ApiInstance.gardafenAPI.deleteExistingCredentials();
    }

    // Needs both a current user and some credential, either a JWT or stored credentials. Because
    // logout nulls currentUser, this returns false right after logout even if the API object still
    // holds a token.
    public static boolean isLoggedIn() {
        return ApiInstance.gardafenAPI != null &&
                (ApiInstance.currentUser != null && (ApiInstance.gardafenAPI.jwt != null || ApiInstance.gardafenAPI.credentials != null));
    }

    // Application context from the first getInstance call; used to build the API object, start
    // MainActivity and schedule the refresh alarm. When null, those steps are skipped or the
    // methods that need it fail early.
    private Context context;
    // Token from the last loginWithToken or three-argument callRoute. Cleared on successful login
    // and on logout, but kept after a login that fails in parsing, so dashboard and callRoute can
    // later send it to the registration flow.
    private String loginTokenString;
    // Written by loginWithToken's worker thread and read by needsRegistration,
    // getRegistrationStatus and the dashboard worker.
    private TDRegistrationStatus regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;

    // Private so that getInstance is the only way to create the object.
    private Gardafen(Context theContext) {
        context = theContext;
    }

    // singleton
    public static final String GARDAFEN_INTENT_GEOFENCE_PAYLOAD = "gardafen_intent_geofence_payload";
    // Lazily created singleton; the first context wins and later getInstance calls ignore their
    // argument.
    private static Gardafen instance = null;
    // synchronized so two threads calling at once cannot create two instances or run init twice.
    // theContext must be non-null, since getApplicationContext is called on it.
    public static synchronized Gardafen getInstance(Context theContext) {
        if(Gardafen.instance == null) {
            // The application context is kept, not the caller's, so an Activity passed here is not
            // retained after it closes.
            Gardafen.instance = new Gardafen(theContext.getApplicationContext());

            // init runs only on the creating call; it fills the static ApiInstance fields (data
            // container, context, typefaces, production flag, data manager) that the route methods
            // rely on, such as ApiInstance.data.screens.
            Gardafen.init(theContext.getApplicationContext());
        }
        return Gardafen.instance;
    }


    /*
    SDK Async Alert Message
     */

    private void setAlertMessage(TDAlert alert, String title, String body, String confirmText, String cancelText, String retryText) {
    }

    /*
    Registration helpers
     */
    private TDTask runSdkRoute(OnCompleteListener listener, String taskName, TDRoute route) {
        // Shared launcher for routes with no extra inputs: maps the route to its server path, adds
        // the member id when a user with one is present, and hands the rest to makeScreensCall,
        // which adds nothing itself. The member id is read on the calling thread here, whereas the
        // hand-written route methods read it on their worker thread.
        String registrationPath = registrationPath(route);
        HashMap<String, Object> params = new HashMap<>();

        if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
            params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        } else {
            Logger.TDLogE(this,"error setting 'logged_in_member_id'");
        }

        return makeScreensCall(registrationPath, taskName, params, listener);
    }

    public void setTheme(String theTheme) {
        if (theTheme == null || theTheme.isEmpty()) return;

        // Null or empty theme strings are ignored, so the previous theme stays.
        ApiInstance.theme = theTheme;
    }

    private boolean needsRegistration() {
        // Only NotRegistered counts; NotValid and Unknown never start the registration flow in
        // dashboard or callRoute.
        return (regStatus == TDRegistrationStatus.TDRegistrationStatusNotRegistered);
    }

    /*
    Misc. Public Helper Functions
     */

    public TDRegistrationStatus getRegistrationStatus() {
        // The value can change between calls, since loginWithToken updates it from its worker
        // thread.
        return regStatus;
    }

    public void setCustomHeader(int theHeaderHeight, int theHeaderResId) {
        // This two-argument form always hides the built-in header; the three-argument form below
        // lets the caller keep it.
        ApiInstance.headerHeight = theHeaderHeight;
        ApiInstance.headerResId = theHeaderResId;
        SDKHelper.hideGardafenHeader = true;
    }

    public void setCustomHeader(int theHeaderHeight, int theHeaderResId, boolean theHideGardafenHeader) {
        ApiInstance.headerHeight = theHeaderHeight;
        ApiInstance.headerResId = theHeaderResId;
        // Same as above but the built-in header visibility is chosen by the caller.
        SDKHelper.hideGardafenHeader = theHideGardafenHeader;
    }

    public void setProgressStatusListener(ProgressStatusListener listener) {
        // Stored statically, so it applies process-wide and outlives logout until replaced.
        SDKHelper.progressStatusListener = listener;
    }

    public void setTypefaces (Typeface[] typefaces) {
        // Needs at least eight entries or nothing changes; entries past index 7 are ignored. The
        // order is light, light italic, regular, regular italic, medium, medium italic, bold, bold
        // italic, and a null entry keeps the face already in that slot. Example: a length-8 array
        // with only index 6 set replaces just the bold face.
        if (typefaces == null || typefaces.length < 8) {
            return;
        }

        if (typefaces[0] != null) ApiInstance.EFFRA_LIGHT = typefaces[0];
        if (typefaces[1] != null) ApiInstance.EFFRA_LIGHT_ITALIC = typefaces[1];
        if (typefaces[2] != null) ApiInstance.EFFRA_REGULAR = typefaces[2];
        if (typefaces[3] != null) ApiInstance.EFFRA_REGULAR_ITALIC = typefaces[3];
        if (typefaces[4] != null) ApiInstance.EFFRA_MEDIUM = typefaces[4];
        if (typefaces[5] != null) ApiInstance.EFFRA_MEDIUM_ITALIC = typefaces[5];
        if (typefaces[6] != null) ApiInstance.EFFRA_BOLD = typefaces[6];
        if (typefaces[7] != null) ApiInstance.EFFRA_BOLD_ITALIC = typefaces[7];
    }

    public void setOnTrackingEventListener(TrackingEventListener listener) {
        // Listener setters write SDKHelper statics, so a listener stays active for the whole
        // process until replaced, and passing null removes it.
        SDKHelper.trackingEventListener = listener;
    }

    public void setOnGeofenceEventListener(OnGeofenceEventListener listener) {
        SDKHelper.geofenceEventListener = listener;
    }

    public void setOnErrorEventListener(ErrorEventListener listener) {
        SDKHelper.errorEventListener = listener;
    }

    public static String getDisplayBrand() {
        // Brand, phone and email are filled only by loginWithToken from non-empty response fields,
        // so they are null until the first such login and a later login with an empty value keeps
        // the earlier one.
        return SDKHelper.displayBrand;
    }
    public static String getDisplayPhone() {
        return SDKHelper.displayPhone;
    }
    public static String getDisplayEmail() {
        return SDKHelper.displayEmail;
    }
    public static TrackingEventListener getTrackingEventListener() {
        // Static getters let other SDK classes reach the listeners without holding a Gardafen
        // instance.
        return SDKHelper.trackingEventListener;
    }
    public static OnGeofenceEventListener getGeofenceEventListener() {
        return SDKHelper.geofenceEventListener;
    }
    public static ErrorEventListener getErrorEventListener() { return SDKHelper.errorEventListener; }

    public static boolean hideGardafenHeader() {
        // True after the two-argument setCustomHeader, otherwise whatever the three-argument form
        // set; false by default.
        return SDKHelper.hideGardafenHeader;
    }
    public static ProgressStatusListener getProgressStatusListener() {
        return SDKHelper.progressStatusListener;
    }

    // Private static holder: only Gardafen can touch these fields, so they change only through the
    // setters above and loginWithToken, and they stay set across logout.
    private static class SDKHelper {
        private static TrackingEventListener trackingEventListener;
        private static OnGeofenceEventListener geofenceEventListener;
        private static ErrorEventListener errorEventListener;
        private static ProgressStatusListener progressStatusListener;
        private static String displayBrand;
        private static String displayPhone;
        private static String displayEmail;
        private static boolean hideGardafenHeader;
    }

    //
    // Public API
    //

    public void loginWithToken(String theToken, final OnCompleteListener listener) {
        // The token is stored before the readiness checks, so even when the context or API object
        // is missing and the method returns without calling the listener, the token remains for a
        // later dashboard or callRoute registration.
        loginTokenString = theToken;
        if (context == null || ApiInstance.gardafenAPI == null) return;

        // Created on the calling thread so the listener callbacks below run on that thread's
        // Looper; creating a Handler this way on a thread without a Looper throws.
        final Handler handler = new Handler();

        final HashMap<String, Object> params = new HashMap<>();
        params.put("sso_token", loginTokenString);

        // Runs on a new thread because makeApiCall returns its result synchronously, after the
        // server answers.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // result.first tells whether the transport succeeded; when true, result.second is
                // the JSON body, when false it is an Error carrying a code and message.
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                        "authentication/token_login", params, false);

                if (result.first) {
                    try {
                        JSONObject response = (JSONObject) result.second;
                        // Recorded before the error check, so the server's valid and registered
                        // flags are kept even when the body reports an error.
                        setRegistrationStatus((JSONObject) result.second);

                        // handleResponse gives -1 as the first element when the body is not an
                        // error; any other code goes to onFailure with the server's message and
                        // the rest of the body is ignored.
                        final Pair<Integer, String> error = GardafenAPI.handleResponse(response);
                        if (error.first != -1) {
                            if (listener != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        listener.onFailure(error.first, error.second);
                                    }
                                });
                            }
                            return;
                        }

                        // optString returns "" for a missing key, and only non-empty values
                        // replace the stored display values.
                        String temp = response.optString("display_brand");
                        if (!temp.isEmpty()) {
                            SDKHelper.displayBrand = temp;
                        }
                        temp = response.optString("display_contact_phone");
                        if (!temp.isEmpty()) {
                            SDKHelper.displayPhone = temp;
                        }
                        temp = response.optString("display_email");
                        if (!temp.isEmpty()) {
                            SDKHelper.displayEmail = temp;
                        }

                        // A body without this object throws JSONException, handled in the catch
                        // below, which turns the registration flags into the failure message.
                        JSONObject authObj = response.getJSONObject("authentication");
                        // Credentials are saved before the user is built; an exception after this
                        // point still reaches the catch block, which clears the JWT but does not
                        // remove these credentials.
                        ApiInstance.gardafenAPI.saveCredential(authObj);

                        JSONObject userObj = new JSONObject();
                        // optInt returns 0 for a missing key, so 0 is treated as absent:
                        // authentication {"person_id":12} yields userObj {"person_id":12} with no
                        // member_id. The server's domain_id is stored under the key member_id.
                        int personId = authObj.optInt("person_id");
                        if (personId != 0) {
                            userObj.put("person_id", personId);
                        }
                        int memberId = authObj.optInt("domain_id");
                        if (memberId != 0) {
                            userObj.put("member_id", memberId);
                        }
                        if (response.has("member")) {
                            // Fields of the member object are merged through JSON.addAll with the
                            // two ids before User.createUserWithData builds the user.
                            JSON.addAll(response.getJSONObject("member"), userObj);
                        }
                        // Stamped with wall-clock milliseconds just before currentUser is set.
                        ApiInstance.lastRequestTime = System.currentTimeMillis();
                        ApiInstance.currentUser = User.createUserWithData(userObj);

                    } catch (Exception e) {
                        // Any parsing failure drops the JWT and re-derives status from the same
                        // body to pick the message: valid false gives "Member not valid.", valid
                        // true with registered false gives "Member not registered.", and both true
                        // gives an empty message. The code is 0 and loginTokenString is left in
                        // place.
                        ApiInstance.gardafenAPI.jwt = null;
                        setRegistrationStatus((JSONObject) result.second);

                        if (listener != null) {
                            handler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 listener.onFailure(0, (regStatus == TDRegistrationStatus.TDRegistrationStatusNotValid
                                                         ? "Member not valid."
                                                         : regStatus == TDRegistrationStatus.TDRegistrationStatusNotRegistered
                                                         ? "Member not registered."
                                                         : ""));
                                             }
                                         }
                            );
                        }

                        Logger.TDLogE(this,"loginWithToken: Error: " + e.getMessage());
                        return;
                    }

                    // Reached only after parsing succeeded; Registered replaces the Unknown that
                    // setRegistrationStatus wrote for a valid, registered member, and the token is
                    // no longer needed.
                    regStatus = TDRegistrationStatus.TDRegistrationStatusRegistered;
                    loginTokenString = null;

                    // onSuccess is posted before the refresh alarm and geo work below, so the
                    // host's success code may run while this thread is still busy.
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Starts the 20-minute refresh cycle that tokenRefresh continues after each
                    // successful refresh.
                    setJDTRefreshTimer();

                    boolean permissionFlag;
                    // Geo campaigns are fetched only with location permission; the ActivityHelper
                    // is created once and reused, while each successful login replaces
                    // ApiInstance.backgroundDownloader with a new one.
                    permissionFlag = LocationHandler.locationPermissionGranted(context);
                    if (permissionFlag) {
                        if (ApiInstance.activityHelper == null) {
                            ApiInstance.activityHelper = new ActivityHelper();
                        }

                        ApiInstance.backgroundDownloader = new BackgroundDownloader(null);
                        ApiInstance.backgroundDownloader.retrieveGeoCampaigns();
                    } else {
                        Logger.TDLogE(this,"Cannot retrieve geoCampaigns - app does not have location permission");
                    }

                    Logger.TDLogI(this,"loginWithToken: Jdt token received");
                } else {
                    // Transport failure: the JWT is cleared, status returns to Unknown even if it
                    // was Registered, and result.second is read as an Error for the listener's
                    // code and text.
                    ApiInstance.gardafenAPI.jwt = null;

                    regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
                    Logger.TDLogE(this,"loginWithToken Error, response: " + result.second);
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;

                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    private void setRegistrationStatus(JSONObject obj) {
        // optBoolean returns false for missing keys, and the checks run in order: {} gives
        // NotValid, {"valid":true} gives NotRegistered, and {"valid":true,"registered":true} gives
        // Unknown, leaving Registered to the successful login path.
        boolean valid = obj.optBoolean("valid");
        boolean registered = obj.optBoolean("registered");

        if (!valid) {
            regStatus = TDRegistrationStatus.TDRegistrationStatusNotValid;
        } else if (!registered) {
            regStatus = TDRegistrationStatus.TDRegistrationStatusNotRegistered;
        } else {
            regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
        }
    }

    public void setJDTRefreshTimer() {
        // Schedules JWTRefreshReceiver to fire after 20 minutes of elapsed time, waking the device
        // if needed; without a context nothing is scheduled.
        if (this.context == null) return;

        Logger.TDLogI(this,"setting JDT refresh timer");
        Intent refreshIntent = new Intent(context, JWTRefreshReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // AlarmManager replaces the earlier alarm instead of adding one; repeated calls push the
        // refresh back rather than stacking refreshes.
        PendingIntent PIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 1,200,000 ms is 20 × 60 × 1000. ELAPSED_REALTIME counts time since boot including sleep,
        // so changes to the wall clock do not move the refresh.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // refresh after 20 minutes
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1200000L,
                PIntent);
    }

    private static void init(Context theAppContext) {
        // Called only from getInstance when the singleton is created; it returns early, leaving
        // ApiInstance untouched, when the application context is null.
        Context appContext = theAppContext.getApplicationContext();
        if (appContext == null) return;

        /*
          Ensure static ApiInstance.data container is only ever initialized once - if it becomes non-nil,
           it will preserve its data when the SDK is reinitialized.
         */
        if (ApiInstance.data == null) {
            ApiInstance.data = new Data();
        }

        ApiInstance.appContext = appContext;
        ApiInstance.populateTypefaces();

        // The production flag comes from the isProduction boolean resource in the build,
        // independent of setApiKey's useProductionEndpoint.
        ApiInstance.isProduction = appContext.getResources().getBoolean(R.bool.isProduction);

        /*
          Initialize core ApiInstance.dataManager
         */
        ApiInstance.dataManager = DataManager.getInstance();
    }

    // Refreshes the JWT on a worker thread with whatever credentials the API object holds; it
    // posts no callbacks and only logs. Success stores the new JWT and reschedules the alarm,
    // while any failure clears the JWT, which leaves isLoggedIn depending on stored credentials
    // alone, and sets no new alarm here.
    public void tokenRefresh() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                        "authentication/token_refresh", null, false);

                if (result.first) {
                    try {
                        JSONObject response = (JSONObject) result.second;
                        JSONObject authObj = response.getJSONObject("authentication");
                        // A body without an authentication object throws JSONException into the
                        // catch block below, as does any other exception while building the JWT.
                        ApiInstance.gardafenAPI.jwt = new JWT(authObj);

                        // For a Member-domain token, currentUser is replaced by a new User holding
                        // only the member id from the token, and nothing from the earlier user is
                        // copied here; other domains keep the existing user.
                        if (ApiInstance.gardafenAPI.jwt.domain.equals("Member")) {
                            ApiInstance.currentUser = new User();
                            ApiInstance.currentUser.setMemberID(ApiInstance.gardafenAPI.jwt.domainId);
                        }

                        Logger.TDLogI(this,"successfully refreshed JDT");
                        setJDTRefreshTimer();
                    } catch (Exception e) {
                        ApiInstance.gardafenAPI.jwt = null;
                        Logger.TDLogE(this,"tokenRefresh: Error: " + e.getMessage());
                    }
                } else {
                    ApiInstance.gardafenAPI.jwt = null;
                    Logger.TDLogE(this,"tokenRefresh: Error: " + result.second);
                }
            }
        });
        thread.start();
    }

    public void exit() {
        // Finishes the SDK's MainActivity if one is showing and not already finishing, then
        // applies the fade transition pair.
        if (MainActivity.mainActivity != null && !MainActivity.mainActivity.isFinishing()) {
            MainActivity.mainActivity.finish();
            MainActivity.mainActivity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
        }
    }

    public void onBackPressed() {
        // Forwards a back press to the SDK's MainActivity; ignored when none exists.
        if (MainActivity.mainActivity != null) {
            MainActivity.mainActivity.onBackPressed();
        }
    }

    public String getVersion() {
        // Empty string when no context is held; otherwise the SDK_VERSION string resource.
        if (context == null) {
            return "";
        }
        return context.getString(R.string.SDK_VERSION);
    }

    public TDTask startVideo(final String token, final OnCompleteListener listener) {
        // The shorter forms pass -1 for no consult and null for no one-click token.
        return startVideo(-1, token, listener);
    }

    public TDTask startVideo(final OnCompleteListener listener) {
        return startVideo(-1, null, listener);
    }

    public TDTask startVideo(final int consultId, final OnCompleteListener listener) {
        return startVideo(consultId, null, listener);
    }

    public TDTask startVideo(final int consultId, final String token, final OnCompleteListener listener) {
        // Opens the video room screens. A consultId of -1 means no specific consult:
        // pollingConsultId keeps its earlier value and consult_id is omitted unless demo mode is
        // on. Cancelling the returned task while the request runs stops the screen launch and
        // turns the result into a cancellation failure.
        final TDTask task = new TDTask("startVideo");
        // Needs both a context, to launch MainActivity, and an API object; otherwise the task
        // fails synchronously and the listener is never called.
        if (context == null || ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        // remember which consult is being polled
        if (consultId != -1) ApiInstance.pollingConsultId = consultId;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The shared screen list is emptied on the worker before the request, so earlier
                // screens are gone even if this request fails or is cancelled.
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (token != null) {
                    params.put("one_click_token", token);
                }

                // Demo mode takes precedence over a real consult id: consult_id becomes "-2" and
                // the user name is added when known. Example: startVideo(42, listener) in demo
                // mode still sends "-2", although pollingConsultId has already been set to 42.
                if (isVideoDemoModeActive()) {
                    params.put("consult_id", "-2");
                    if (ApiInstance.currentUser != null && ApiInstance.currentUser.getUsername() != null) {
                        params.put("user_nm", ApiInstance.currentUser.getUsername());
                    }
                } else if (consultId != -1) {
                    // Sent as a string, so 42 becomes "42".
                    params.put("consult_id", consultId + "");
                }

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                        "/screens/video_room", params, false);

                // Cancellation is checked only after makeApiCall returns; the server still
                // receives the request, but the response is dropped, the listener gets 500 with
                // "task cancelled", and the task itself is not updated here.
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    // The parsed response is stored in ApiInstance.sdkUrlResponse before
                    // MainActivity is launched.
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // A successful transport whose response has no screens counts as failure with
                    // code 0 and an empty message.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        // FLAG_ACTIVITY_NEW_TASK is needed because the held context is the
                        // application context, not an Activity. Only this route sets the
                        // standalone extra on the intent.
                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.putExtra("sdk_intent_standalone_activity", true);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        // The fade transition is applied only when the context is an Activity.
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    // Transport failure: the Error's code and text go to both the task and the
                    // listener.
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    // Fetches the member's consultations with GET, in three cases: a JSON object is checked with
    // handleResponse and a code other than -1 fails with that code; a JSON array is the success
    // value; anything else, including a transport failure or an object that handleResponse
    // accepts, fails with 500 and an empty message. No screens are touched and no activity starts.
    public TDTask getConsults(final OnCompleteWithJSONArrayListener listener) {
        final TDTask task = new TDTask("getConsults");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET,
                        "/members_consultations", params, false);

                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first && result.second instanceof JSONObject) {
                    final Pair<Integer, String> error = GardafenAPI.handleResponse((JSONObject) result.second);
                    if (error.first != -1) {
                        // setError() here records no code, whereas the screen routes store the
                        // transport error's code on the task.
                        task.setError();
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(error.first, error.second);
                                }
                            });
                        }
                        return;
                    }
                }

                // An object body accepted by handleResponse reaches this check and fails it,
                // because only a JSONArray counts as success.
                if (result.first && result.second instanceof JSONArray) {
                    task.complete();
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onSuccess((JSONArray) result.second);
                            }
                        });
                    }
                } else {
                    task.setError();

                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, "");
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask requestConsult(final OnCompleteListener listener) {
        // Opens the consult-request screens. The path is resolved on the calling thread; the
        // member id, request and result handling run on the worker as in startVideo, and
        // MainActivity is launched without the standalone extra.
        String registrationPath = registrationPath(TDRoute.TDRouteRequestConsult);

        final TDTask task = new TDTask("requestConsult");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final String urlPath = registrationPath;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing the shared screens before the request keeps screens from an earlier
                // route out of this one.
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, urlPath, params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    // Cancels the given consult. On transport failure, the error code and text go to both the task
    // and the listener.
    public TDTask cancelConsult(final String consultID, final OnCompleteListener listener) {
        // Unlike the screen routes, a successful transport completes the task without reading the
        // body, and no screens are loaded or activity started; consult_id is put into the params
        // exactly as given.
        final TDTask task = new TDTask("cancelConsult");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                params.put("consult_id", consultID);

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/cancel_consult", params, false);

                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                // Success depends only on the transport flag; a body carrying a server error is
                // not checked with handleResponse here, as it is in getConsults.
                if (result.first) {
                    task.complete();

                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask rescheduleConsult(final String consultID, final OnCompleteListener listener) {
        // Opens the edit screens for an existing consult by posting consult_id to the
        // request-consult edit path; the result is handled like the other screen routes, launching
        // MainActivity when screens come back.
        final TDTask task = new TDTask("rescheduleConsult");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        if (!isLoggedIn()) {
            if (listener != null) listener.onFailure(401, "User not logged in.");
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                params.put("consult_id", consultID);

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                        "/screens/request_consult/edit", params, false);

                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    // Same three-way handling as getConsults against the member messages endpoint: an object is
    // checked for a server error, an array is delivered as success, and anything else fails with
    // 500 and an empty message.
    public TDTask getMessages(final OnCompleteWithJSONArrayListener listener) {
        final TDTask task = new TDTask("getMessages");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET,
                        "/members_messages", params, false);

                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first && result.second instanceof JSONObject) {
                    final Pair<Integer, String> error = GardafenAPI.handleResponse((JSONObject) result.second);
                    if (error.first != -1) {
                        task.setError();
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(error.first, error.second);
                                }
                            });
                        }
                        return;
                    }
                }

                if (result.first && result.second instanceof JSONArray) {
                    task.complete();
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onSuccess((JSONArray) result.second);
                            }
                        });
                    }
                } else {
                    task.setError();

                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, "");
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask consultDetails(final String consultID, final OnCompleteListener listener) {
        // Shows one consult as a modal through makeScreensCall. Only consult_id and is_modal (a
        // boolean true, not a string) are sent, since makeScreensCall adds no logged_in_member_id.
        HashMap<String, Object> params = new HashMap<>();
        params.put("consult_id", consultID);
        params.put("is_modal", true);

        return makeScreensCall("/screens/sdk/consult_details", "consultDetails", params, listener);
    }

    public TDTask dashboard(final OnCompleteListener listener) {
        // Delegates with no extra parameters, so only session values are sent.
        return dashboard((HashMap<String, Object>)null, listener);
    }

    public TDTask dashboard(final HashMap<String, Object> inputParams, final OnCompleteListener listener) {
        // Opens the dashboard, merging caller parameters with session values; when no one is
        // logged in, the member is marked not registered and a login token is pending, the call
        // goes to registrationWithToken with the dashboard route as the post-registration target
        // instead.
        final TDTask task = new TDTask("dashboard");
        final TDRoute route = TDRoute.TDRouteDashboard;
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        if (!isLoggedIn()) {
            if (needsRegistration() && loginTokenString != null) {
                // The dashboard task created above is dropped; the caller gets
                // registrationWithToken's task, named after that method.
                return registrationWithToken(loginTokenString, route, listener);
            }
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<String, Object>();
                if (inputParams != null) {
                    // Caller values go in first, so needs_registration, sso_token and
                    // logged_in_member_id below replace any caller value under the same key.
                    // Example: input {"needs_registration":"x","page":"2"} is sent with page "2"
                    // and needs_registration taken from the current status.
                    params.putAll(inputParams);
                }
                // Read on the worker thread, so it reflects the status when the request is built,
                // which a concurrent loginWithToken may already have changed.
                params.put("needs_registration", needsRegistration());

                if (loginTokenString != null) {
                    params.put("sso_token", loginTokenString);
                }
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                // The path comes from the fixed dashboard route, which registrationPath maps to
                // the dashboard screens path.
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, registrationPath(route), params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);

                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask message(final JSONObject messageData, final OnCompleteListener listener) {
        // Opens the message thread screens for a consult. is_modal is added only together with a
        // member id, and every key from messageData is copied in afterwards, so messageData can
        // replace logged_in_member_id or is_modal.
        final TDTask task = new TDTask("message");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                    params.put("is_modal", true);
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                try {
                    // If the conversion throws JSONException, putAll is skipped and the request
                    // goes out with the session keys alone.
                    params.putAll(JSON.toMap(messageData));
                } catch (JSONException e) {
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                        "/screens/sdk/message_center/thread_details_for_consult", params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask accountSettings(final OnCompleteListener listener) {
        // Account settings screens; same sequence as requestConsult, differing only in the route
        // and task name.
        String registrationPath = registrationPath(TDRoute.TDRouteAccountSettings);

        final TDTask task = new TDTask("accountSettings");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final String urlPath = registrationPath;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, urlPath, params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask medicalInfo(final OnCompleteListener listener) {
        // Medical info screens; same sequence as requestConsult, differing only in the route and
        // task name.
        String registrationPath = registrationPath(TDRoute.TDRouteMedicalInfo);

        final TDTask task = new TDTask("medicalInfo");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final String urlPath = registrationPath;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, urlPath, params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask symptomChecker(final OnCompleteListener listener) {
        // Delegates to runSdkRoute, which reads the member id on the calling thread and names its
        // worker thread after the task.
        return runSdkRoute(listener, "symptomChecker", TDRoute.TDRouteSymptomChecker);
    }

    public TDTask messageCenter(final OnCompleteListener listener) {
        // Message center screens; same sequence as requestConsult, differing only in the route and
        // task name.
        String registrationPath = registrationPath(TDRoute.TDRouteMessageCenter);

        final TDTask task = new TDTask("messageCenter");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final String urlPath = registrationPath;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, urlPath, params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask imageUpload(final OnCompleteListener listener) {
        // Loads the image upload screens from a fixed path that has no TDRoute, so callRoute
        // cannot reach it.
        final TDTask task = new TDTask("imageUpload");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/image_upload_info", params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask registrationWithToken(String loginToken, final OnCompleteListener listener) {
        // Registration with no route: registrationPath(null) is empty, so no
        // post_registration_path is sent.
        return registrationWithToken(loginToken, null, listener);
    }

    public TDTask registrationWithToken(final String token, TDRoute route, final OnCompleteListener listener) {
        // Starts the server's registration screens with the given token; the route, if any, is
        // sent as post_registration_path. Example: TDRouteDashboard sends the dashboard screens
        // path, while a null route sends nothing for that key. The token argument is sent, not
        // loginTokenString, and neither regStatus nor the token field is changed here.
        String registrationPath = registrationPath(route);
        final String postRegPath = registrationPath;
        final TDTask task = new TDTask("registrationWithToken");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                params.put("sso_token", token);
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this,"error setting 'logged_in_member_id'");
                }

                // registrationPath returns empty only for a null route, so this check is what
                // separates plain registration from registration with a destination.
                if (!postRegPath.isEmpty()) {
                    params.put("post_registration_path", postRegPath);
                }
                // Every registration goes to one endpoint; the intended destination travels only
                // in post_registration_path.
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/sdk/registration", params, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // A registration response with no screens fails the task with code 0, as in
                    // the other screen routes.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    public TDTask callRoute(TDRoute route, OnCompleteListener listener) {
        // Dispatches to the launcher for each of the ten routes; every constant has a case, so the
        // result is non-null for any non-null route, while a null route throws
        // NullPointerException at the switch.
        TDTask task = null;

        switch (route) {
            case TDRouteDashboard:
                task = dashboard(listener);
                break;

            case TDRouteRequestConsult:
                task = requestConsult(listener);
                break;

            case TDRouteMessageCenter:
                task = messageCenter(listener);
                break;

            case TDRouteConsultList:
                task = consultList(listener);
                break;

            case TDRouteMedicalInfo:
                task = medicalInfo(listener);
                break;

            case TDRouteAccountSettings:
                task = accountSettings(listener);
                break;

            case TDRouteBackCare:
                task = backCare(listener);
                break;

            case TDRouteExpertMedicalOpinion:
                task = expertMedicalOpinion(listener);
                break;

            case TDRouteFindBestDoctor:
                task = findBestDoctor(listener);
                break;

            case TDRouteSymptomChecker:
                task = symptomChecker(listener);
                break;
        }

        return task;
    }

    public TDTask backCare(final OnCompleteListener listener) {
        // These four launchers share runSdkRoute; the task name also becomes part of the worker
        // thread's name.
        return runSdkRoute(listener, "backCare", TDRoute.TDRouteBackCare);
    }

    public TDTask expertMedicalOpinion(final OnCompleteListener listener) {
        return runSdkRoute(listener, "expertMedical", TDRoute.TDRouteExpertMedicalOpinion);
    }

    public TDTask findBestDoctor(final OnCompleteListener listener) {
        return runSdkRoute(listener, "findDoctor", TDRoute.TDRouteFindBestDoctor);
    }

    public TDTask consultList(final OnCompleteListener listener) {
        return runSdkRoute(listener, "consultList", TDRoute.TDRouteConsultList);
    }

    public TDTask callRoute(TDRoute route, String loginTokenString, OnCompleteListener listener) {
        // Replaces any pending token with the argument, null included, then diverts a logged-out
        // member marked not registered to registrationWithToken for this route; a logged-in member
        // is dispatched through the two-argument callRoute.
        this.loginTokenString = loginTokenString;

        if (!isLoggedIn()) {
            if (needsRegistration() && this.loginTokenString != null) {
                return registrationWithToken(this.loginTokenString, route, listener);
            } else {
                if (listener != null) listener.onFailure(401, "User not logged in.");
            }
        }

        return callRoute(route, listener);
    }

    private TDTask makeScreensCall(final String url, final String name, final HashMap<String, Object> inputParams, final OnCompleteListener listener) {
        // Generic screen launcher used by runSdkRoute and consultDetails: posts inputParams
        // unchanged to url and, on a response with screens, stores it in sdkUrlResponse and starts
        // MainActivity. It adds no session values, so callers put logged_in_member_id themselves,
        // and the map is read on the worker thread, so callers must not change it after the call.
        final TDTask task = new TDTask(name);
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();

                // Worker threads are named after the task, for example
                // td__sdk_route_call_backCare, which tells them apart in thread dumps.
                Thread.currentThread().setName("td__sdk_route_call_" + name);

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, inputParams, false);
                if (task.isCancelled()) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(500, ERROR_TASK_CANCELLED);
                            }
                        });
                    }
                    return;
                }

                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");

                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }

                        task.complete();

                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivity);
                        if (context instanceof Activity) {
                            ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                        }
                    }
                } else {
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                    task.setError(error.code, error.errorString);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

        return task;
    }

    // Maps each route to its server screen path, and null to "". Every current constant has a
    // case, so "" comes back only for null, which registrationWithToken uses to leave out
    // post_registration_path.
    private String registrationPath(TDRoute route) {
        if (route == null) {
            return "";
        }

        String path = "";

        switch (route) {
            case TDRouteDashboard:
                path = "/screens/dashboard";
                break;

            case TDRouteRequestConsult:
                path = "/screens/request_consult/start";
                break;

            case TDRouteMessageCenter:
                path = "/screens/message_center";
                break;

            case TDRouteMedicalInfo:
                path = "/screens/medical_info";
                break;

            case TDRouteAccountSettings:
                path = "/screens/account_settings";
                break;

            case TDRouteConsultList:
                path = "/screens/sdk/appointment_list";
                break;

            case TDRouteExpertMedicalOpinion:
                path = "/screens/sdk/expert_medical_opinion";
                break;

            case TDRouteFindBestDoctor:
                path = "/screens/sdk/find_best_doctor";
                break;

            case TDRouteBackCare:
                path = "/screens/sdk/back_care";
                break;

            case TDRouteSymptomChecker:
                path = "/screens/sdk/symptom_checker";
                break;
        }

        return path;
    }

    private void registerPushMessagingToken(final String theToken, final OnCompleteListener listener) {
        // Sends a push messaging token to the push registration endpoint and reports transport
        // success or failure through a Handler on the calling thread. Without a context or API
        // object it logs and returns without calling the listener; the thread name is given to the
        // Thread constructor rather than set inside run.
        if (context == null || ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this,"Error");
            return;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("FirebaseToken", theToken);
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                        "/push/register", params, false);
                if (result.first) {
                    if (listener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        // The Error is cast only when a listener exists, since it serves only the
                        // callback.
                        final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) result.second;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        }, "td__sdk_register_push_messaging_token");
        thread.start();
    }

}
