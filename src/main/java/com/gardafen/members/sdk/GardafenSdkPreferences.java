/*
 * Every getter and setter goes straight to ApiInstance.getPref or setPref, so the object holds no
 * values of its own and any change is seen at once by other code reading the same keys. Unset
 * values come back as their defaults: null for the text settings, -1 for the two retrieval times
 * and false for the two flags. The server URL, retrieval times and demo flag use keys that
 * ApiInstance declares, while biometrics, the deep link and the deferred push use the keys below.
 */
package com.gardafen.members.sdk;

/**
 * The SDK's stored settings, read and written through the ApiInstance preferences under their
 * keys: the server URL, the screen retrieval times, demo mode, biometrics, and the deep-link and
 * deferred push payloads that wait for a screen to act on them.
 */
public final class GardafenSdkPreferences {
    /**
     * These keys are private to this class, so code outside it reaches these four values only
     * through the accessors here.
     */
    private static final String PREF_BIOMETRICS_ENABLED = "pref_biometrics_enabled";
    private static final String PREF_DEEP_LINK_PARAMS = "pref_deep_link_params";
    private static final String PREF_DEFERRED_NOTIFICATION_ACTION = "pref_deferred_notification_action";
    private static final String PREF_DEFERRED_NOTIFICATION_ALERT_TEXT = "pref_deferred_notification_alert_text";

    /**
     * Holds no state, so the public field and getInstance hand out the same object and it can be
     * used from the moment the class loads.
     */
    public static final GardafenSdkPreferences instance = new GardafenSdkPreferences();

    private GardafenSdkPreferences() {
    }

    public static GardafenSdkPreferences getInstance() {
        return instance;
    }

    public String getServerUrl() {
        return ApiInstance.getPref(ApiInstance.PREF_SERVER, (String) null);
    }

    public void setServerUrl(String serverUrl) {
        ApiInstance.setPref(ApiInstance.PREF_SERVER, serverUrl);
    }

    public long getLastScreenRetrievalTimestamp() {
        // -1 stands for no retrieval stored yet, which keeps it apart from any real stored time.
        return ApiInstance.getPref(ApiInstance.PREF_LAST_SCREENS_RETRIEVAL, -1L);
    }

    public void setLastScreenRetrievalTimestamp(long timestamp) {
        ApiInstance.setPref(ApiInstance.PREF_LAST_SCREENS_RETRIEVAL, timestamp);
    }

    public long getLastScreenLoggedInRetrievalTimestamp() {
        // Kept apart from the plain retrieval time, so the screens fetched while logged in keep
        // their own time.
        return ApiInstance.getPref(ApiInstance.PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL, -1L);
    }

    public void setLastScreenLoggedInRetrievalTimestamp(long timestamp) {
        ApiInstance.setPref(ApiInstance.PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL, timestamp);
    }

    /**
     * Only read here; no method of this class writes the demo flag.
     */
    public boolean isDemoModeEnabled() {
        return ApiInstance.getPref(ApiInstance.PREF_DEMO_MODE_ENABLED, false);
    }

    public boolean getBiometricsEnabled() {
        return ApiInstance.getPref(PREF_BIOMETRICS_ENABLED, false);
    }

    public void setBiometricsEnabled(boolean enabled) {
        ApiInstance.setPref(PREF_BIOMETRICS_ENABLED, enabled);
    }

    public String getDeepLinkParams() {
        return ApiInstance.getPref(PREF_DEEP_LINK_PARAMS, (String) null);
    }

    public void setDeepLinkParams(String deepLinkParams) {
        ApiInstance.setPref(PREF_DEEP_LINK_PARAMS, deepLinkParams);
    }

    public String getDeferredNotificationActionToPerform() {
        return ApiInstance.getPref(PREF_DEFERRED_NOTIFICATION_ACTION, (String) null);
    }

    /**
     * The action and its alert text sit under separate keys, so setting one leaves the other as it
     * was.
     */
    public void setDeferredNotificationActionToPerform(String action) {
        ApiInstance.setPref(PREF_DEFERRED_NOTIFICATION_ACTION, action);
    }

    public String getDeferredNotificationAlertText() {
        return ApiInstance.getPref(PREF_DEFERRED_NOTIFICATION_ALERT_TEXT, (String) null);
    }

    public void setDeferredNotificationAlertText(String alertText) {
        ApiInstance.setPref(PREF_DEFERRED_NOTIFICATION_ALERT_TEXT, alertText);
    }
}
