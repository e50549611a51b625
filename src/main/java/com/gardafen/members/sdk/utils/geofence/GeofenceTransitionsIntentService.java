/*
 * Handles geofence transitions delivered by Google Play location services. It takes the request ID
 * from the first triggering geofence, splits it into a notification name and a geofence ID, and
 * loads the stored geofence and notification that match. In SDK mode it builds a payload, passes
 * it to any registered listener and broadcasts it inside the app's own package. Otherwise it
 * checks the campaign's weekly limit and minimum repeat delay. Then, only when the main activity
 * is not resumed, it posts a local notification and records the trigger back into the campaign
 * data so later checks count it. The instance fields carry the parsed request from one step to the
 * next.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Data;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Action of the broadcast sent in SDK mode; receivers filter on it and read the payload from
     * the "gardafen_intent_geofence_payload" extra.
     */
    private static final String GEOFENCE_EVENT_TEST = "gardafen.intent.action.GEOFENCE_EVENT";
    /**
     * readRequestID sets requestID and processRequestID refills the other fields. checkLimits,
     * displayGeofenceNotification and registerTriggeredNotification then read them, so
     * processRequestID must run first.
     */
    private String requestID = "";
    private String notificationName = "";
    private String geofenceName = "";
    private String title = "";
    private String message = "";
    private TDGeofence storedGeofence = null;
    private Notification notification = null;

    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // On an error the event is dropped before anything is shown or recorded.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Test that there are no errors.
        if (geofencingEvent.hasError()) {
            String errorMessage = "error code: "+geofencingEvent.getErrorCode();
            Logger.TDLogE(GeofenceTransitionsIntentService.this, errorMessage);
            return;
        }
        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // Only the first geofence's ID is used, even when several triggered together.
        readRequestID(triggeringGeofences);

        if (requestID.isEmpty()) {
            Logger.TDLogE(this, "error: No request ID");
            return;
        } else {
            try {
                // Any exception while resolving the ID, such as a third segment shorter than two
                // characters, ends handling of this event after logging.
                processRequestID();
            } catch (Exception e) {
                Logger.TDLogE(this, "error: processing Request ID: " + e.getMessage());
                return;
            }
        }

        Logger.TDLogI(GeofenceTransitionsIntentService.this, "received " + triggeringGeofences.size() + " geofence events, transition type: " + geofenceTransition + ", notification: " + requestID);

        // A true result means blocked. With a null notification checkLimits returns true, so
        // outside SDK mode a request ID that resolved to no stored notification never produces a
        // notification.
        if (!Misc.isSdk()) {
            boolean cannotFire = checkLimits(notification, storedGeofence);
            if (cannotFire) {
                Logger.TDLogW(this, "limit reached for geofence notification");
                return;
            }
        }

        if (Misc.isSdk()) {
            HashMap<String, Object> notificationPayload = GeofenceHandler.buildNotificationPayload(getApplicationContext(), notificationName, geofenceName);

            if (Gardafen.getGeofenceEventListener() != null) {
                Gardafen.getGeofenceEventListener().onEvent(notificationPayload);
            }

            Intent messageIntent = new Intent(GEOFENCE_EVENT_TEST);
            if (notificationPayload != null) {
                messageIntent.putExtra("gardafen_intent_geofence_payload", notificationPayload);
            }
            // Limiting the broadcast to this package keeps it from reaching receivers in other
            // apps.
            messageIntent.setPackage(getPackageName());
            sendBroadcast(messageIntent);
        } else {
            // While the main activity is resumed nothing is shown and nothing is recorded, so the
            // event does not count toward the limits.
            if (!MainActivity.isMainActResumed) {
                displayGeofenceNotification();
            }
        }
    }

    private void displayGeofenceNotification() {

        try {
            // The label, e.g. "<45.1,7.6>", is appended to the tracked screen path and passed to
            // the opened activity. A null storedGeofence throws here; the catch below logs it and
            // nothing is shown.
            String geofenceLabel = "<" + storedGeofence.latitude + "," + storedGeofence.longitude + ">";
            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackScreen("notifications/geofence/" + notificationName + geofenceLabel);
                ApiInstance.dispatchPiwikEvents();
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icn_stat).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentTitle(title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("NOTIFICATION_CHANNEL_ID_GENERAL");
            }

            Intent mainAppIntent = new Intent();
            // The target activity is looked up by name at run time. If the class is absent, the
            // ClassNotFoundException is caught below and no notification is posted or recorded.
            mainAppIntent.setClass(getApplicationContext(), Class.forName("com.gardafen.members.AppMainActivity"));
            mainAppIntent.putExtra("intent_geofence_notification_name", notificationName);
            mainAppIntent.putExtra("intent_geofence_label", geofenceLabel);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, and its extras
            // are replaced by those of the latest event.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            android.app.Notification mNotification = mBuilder.build();
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each geofence notification replace the one shown before.
            mNotifyMgr.notify(1, mNotification);
            // The trigger is recorded only after notify returns, so a failed display does not
            // count against the limits.
            registerTriggeredNotification(notification, storedGeofence);
        } catch (Exception e) {
            Logger.TDLogE(this, "error displaying notification: " + e.getMessage());
        }
    }

    /**
     * Parses "name:geoID". For example, "spring:17" gives name "spring" and geofence "17"; both
     * are looked up and the title and message are resolved. With two or more colons, as in
     * "spring:17:xxOld Town", geofenceName becomes "Old Town" and nothing is loaded, so
     * storedGeofence and notification stay null.
     */
    private void processRequestID() throws Exception {

        // Reset so values from an earlier intent handled by this instance cannot leak into this
        // one.
        notificationName = "";
        geofenceName = "";
        title = "";
        message = "";
        storedGeofence = null;
        notification = null;
        String[] split = requestID.split(":");
        // A request ID without a colon leaves every field empty or null.
        if (split.length > 1) {
            String geoID = split[1];
            notificationName = split[0];
            if (Misc.countStringMatches(requestID, ":") > 1) {
                geofenceName = split[2].substring(2);
            } else {
                storedGeofence = ApiInstance.data.getGeofenceById(geoID);
                if (storedGeofence != null) {
                    if (notificationName != null && !notificationName.isEmpty()) {
                        geofenceName = storedGeofence.name;
                        notification = ApiInstance.data.getNotificationByName(notificationName);
                        if (notification != null) {
                            Pair<String, String> titleMsg = GeofenceHandler.getTitleAndMessage(notification.title, notification.message, notification.titleDynamic, notification.messageDynamic, geofenceName);
                            title = titleMsg.first;
                            message = titleMsg.second;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the text between "CIRCLE id:" (10 characters, hence +10) and " transitions:" in the
     * Geofence's toString output. The loop breaks after the first element.
     */
    private void readRequestID(List<Geofence> triggering) {

        for (Geofence geofence : triggering) {
            int beginIndex = geofence.toString().indexOf("CIRCLE id:");
            int endIndex = geofence.toString().indexOf(" transitions:");
            requestID = geofence.toString().substring(beginIndex + 10, endIndex);
            break;
        }
    }

    /**
     * Returns true, meaning blocked, if any entry recorded at the same coordinates is younger than
     * minDelay seconds. Entries are read as "millis:lat:long". A null geofence always blocks, and
     * a minDelay of 0 never blocks. Example: minDelay 3600 and an entry 1,800,000 ms old gives
     * 1800 s, which is less than 3600, so true.
     */
    private boolean checkMinimumRepeatDelayLimit(ArrayList<String> triggeredNotis, int minDelay, TDGeofence geofence) {
        if (geofence == null) {
            return true;
        }
        if (minDelay == 0) {
            return false;
        }

        for (int x = 0; x < triggeredNotis.size(); x++) {
            String[] readFormat = triggeredNotis.get(x).split(":");
            double storedLat = Double.parseDouble(readFormat[1]);
            double storedLong = Double.parseDouble(readFormat[2]);

            // Exact double equality, so only entries recorded at exactly the same coordinates
            // count.
            if (storedLat == geofence.latitude && storedLong == geofence.longitude) {
                long notiArrivedTime = Long.parseLong(readFormat[0]);
                long difference = System.currentTimeMillis() - notiArrivedTime;

                //secs
                difference = difference / 1000;

                if (difference < minDelay) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the notification must not fire. A missing notification or campaign blocks
     * it. No triggered map, no list for this name, or an empty list allows it. Otherwise entries
     * older than a week are pruned, and the notification is blocked when the remaining count is at
     * least weekLimit; below that, the minimum delay decides. Example: with weekLimit 3, two
     * recent entries go to the delay check and three return true.
     */
    private boolean checkLimits(Notification n, TDGeofence geofence) {
        if (n != null && n.campaign != null) {
            // Rebuilds the in-memory data from the stored dbData so the counts reflect the latest
            // save.
            n.campaign.setData(Data.deSerializeData(n.campaign.dbData));
            HashMap<String, Object> campaignData = n.campaign.getData();
            Object o = campaignData.get("triggered_notifications");

            if (o instanceof HashMap) {
                HashMap<String, Object> hm = (HashMap<String, Object>) o;
                Object arr = hm.get(n.name);
                if (arr != null) {
                    ArrayList<String> triggeredNotis = (ArrayList<String>) arr;
                    //calculate the last 7 days notifications
                    if (triggeredNotis.size() > 0) {
                        for (int x = 0; x < triggeredNotis.size(); x++) {
                            String[] readFormat = triggeredNotis.get(x).split(":");
                            long time = Long.parseLong(readFormat[0]);
                            // Entries older than 7 days are removed from the list in
                            // place; the pruned list is not saved here.
                            long weekAgo = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
                            if (weekAgo > time) {
                                triggeredNotis.remove(x);
                                // Steps back so the element that shifted into slot x after the
                                // removal is not skipped.
                                x--;
                            }
                        }
                        if (triggeredNotis.size() < n.weekLimit) {
                            //special check for minimum delay
                            return checkMinimumRepeatDelayLimit(triggeredNotis, n.minimumRepeatDelay, geofence);
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Appends a "now:geofence" entry under the notification's name in the campaign's
     * triggered_notifications map, creating the map or the list when missing, and then saves. Does
     * nothing if the geofence, notification, campaign or ApiInstance.data is null.
     */
    private void registerTriggeredNotification(Notification n, TDGeofence geofence) {
        if (geofence != null) {
            if (n != null) {
                if (n.campaign != null) {
                    if (ApiInstance.data != null) {
                        // checkMinimumRepeatDelayLimit later splits this on ':' as time, latitude
                        // and longitude, so it depends on geofence.toString() yielding latitude
                        // and longitude in that order.
                        String data = System.currentTimeMillis() + ":" + geofence.toString();
                        n.campaign.setData(Data.deSerializeData(n.campaign.dbData));
                        HashMap<String, Object> campaignData = n.campaign.getData();
                        Object o = campaignData.get("triggered_notifications");
                        if (o instanceof HashMap) {
                            HashMap<String, Object> hm = (HashMap<String, Object>) o;
                            Object arr = hm.get(n.name);
                            if (arr != null) {
                                ArrayList<String> triggeredNotis = (ArrayList<String>) arr;
                                triggeredNotis.add(data);
                                saveTriggeredNotificationsChanges(n.campaign, campaignData);
                            } else {
                                ArrayList<String> triggeredNotis = new ArrayList<>();
                                triggeredNotis.add(data);
                                hm.put(n.name, triggeredNotis);
                                saveTriggeredNotificationsChanges(n.campaign, campaignData);
                            }
                        } else {
                            ArrayList<String> triggeredNotis = new ArrayList<>();
                            triggeredNotis.add(data);
                            HashMap<String, Object> hm = new HashMap<>();
                            hm.put(n.name, triggeredNotis);
                            campaignData.put("triggered_notifications", hm);
                            saveTriggeredNotificationsChanges(n.campaign, campaignData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Serializes the whole campaign map back into dbData and persists it, so the next
     * deSerializeData sees the added entry.
     */
    private void saveTriggeredNotificationsChanges(GeoCampaign geoCampaign, HashMap<String, Object> data) {
        geoCampaign.dbData = ApiInstance.data.serializeData(data);
        geoCampaign.save();
    }

}
