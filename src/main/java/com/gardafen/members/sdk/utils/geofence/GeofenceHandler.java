/*
 * Turns device locations into monitored Play Services geofences and builds the notification
 * payloads used when those geofences fire. setGeofences posts each location to this handler
 * thread, where time and distance checks decide whether to rebuild the list. A rebuild pairs every
 * campaign notification with every campaign geofence, sorts the pairs, and keeps the first twenty.
 * In SDK mode it also stores campaign and notification data in preferences, which
 * buildNotificationPayload reads back later. Registration goes through
 * connectGoogleApiClientAndExecute, which queues tasks until the client connects; that task also
 * starts low-power location updates that call setGeofences again.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class GeofenceHandler extends HandlerThread {

    /**
     * Receives the connected client; tasks are queued in pendingConnectTasks until onConnected
     * drains them, or run at once if the client is already connected.
     */
    public interface OnConnectTask { void run(GoogleApiClient googleApiClient); }

    public static final String GARDAFEN_SDK_PREF_FILE_SUFFIX = ".gardafen_sdk";
    /**
     * Preference key for a JSON object keyed by campaign name, each value holding the campaign's
     * "updated" date.
     */
    public static final String GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS = "gardafen_sdk_pref_geofence_campaigns";
    /**
     * Preference key for a JSON object keyed by notification name, holding the fields that
     * buildNotificationPayload reads back to build a payload.
     */
    public static final String GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS = "gardafen_sdk_pref_geofence_notifications";

    private Handler handler;
    private Location lastKnownLocation;
    private LocationCallback locationCallback = null;
    private GoogleApiClient googleApiClient;
    /**
     * Stays -1 until the first accepted location, so the time check is skipped for that location.
     */
    private long lastGeofenceUpdateTime = -1;
    /**
     * Radius in meters, used only when a geofence's resolved radius is still 0.
     */
    private final float RADIUS_DEFAULT = 100f;
    private List<Geofence> geofenceList = new ArrayList<Geofence>();
    /**
     * Stays -1 until the first rebuild, which turns off the distance check; after that it only
     * grows, to the largest distance in miles of any geofence added.
     */
    private float trackedRadius = -1f;
    private PendingIntent mGeofencePendingIntent;
    /**
     * Every read and write synchronizes on this list, because onConnected drains it in a callback
     * outside the posted work.
     */
    private final List<OnConnectTask> pendingConnectTasks = new ArrayList<OnConnectTask>();
    /**
     * Guards the check-then-create in the connect task and the check-then-remove in
     * clearGeofences, so at most one location callback stays registered.
     */
    private final Object locationCallbackLock = new Object();

    public GeofenceHandler() {
        super("td__geofence_handler", 1);
        // The thread must be started before getHandler, because getLooper waits for the started
        // thread's looper and returns null for a thread that is not alive.
        start();
        getHandler();
    }

    private Handler getHandler(){
        if (this.handler != null)
            return this.handler;

        Looper looper = getLooper();
        if (looper == null) return null;
        this.handler = new Handler(looper);

        return this.handler;
    }

    public void setGeofences(final Location loc) {
        Handler handler_ = getHandler();
        // Without a looper the location is dropped silently.
        if (handler_ == null) return;
        if (loc == null)
            return;

        // All checks and state changes run on this one thread, so overlapping location updates are
        // handled one at a time.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                // The cap test runs after each add and fires once the size exceeds 19, so at most
                // 20 geofences are built per pass.
                final int MAX_GEOFENCES = 19;

                if (ApiInstance.appContext == null) {
                    return;
                }

                // Skips the rebuild while a geofence download is running, presumably so it does
                // not read partly fetched campaigns.
                if(BackgroundDownloader.fetchingGeofencesInProgress){
                    return;
                }

                // An update with exactly the same coordinates as the last accepted one is ignored.
                if(lastKnownLocation != null){
                    if(loc.getLatitude() == lastKnownLocation.getLatitude() &&
                            loc.getLongitude() == lastKnownLocation.getLongitude()) {
                        return;
                    }
                }

                Logger.TDLogI(this, "GeofenceHandler: " +
                        "received location update " + loc + ", last known location: " + lastKnownLocation);

                if (lastGeofenceUpdateTime != -1) {
                    // For example, 2,000,000 ms since the last rebuild gives 2,000,000 / 100060 ≈
                    // 19.99, which passes the check below; 500,000 ms gives about 5.0, so that
                    // update is dropped.
                    float diff = System.currentTimeMillis() - lastGeofenceUpdateTime;
                    diff /= 100060f;
                    Logger.TDLogI(this, "GeofenceHandler: " + diff + " elapsed from last location update");
                    if (diff < 10)
                        return;
                }

                if (lastKnownLocation != null && trackedRadius != -1) {
                    // Miles traveled since the last accepted location must reach the farthest
                    // distance previously registered. For example, with trackedRadius 3.2, a move
                    // of 2 miles is ignored.
                    float miles = metersToMiles(lastKnownLocation.distanceTo(loc));
                    Logger.TDLogI(this,
                            "GeofenceHandler: " + miles + " miles traveled from last location update, trackedRadius: " + trackedRadius);
                    if (miles < trackedRadius)
                        return;
                }

                // The time and location are recorded only after both checks pass, so dropped
                // updates do not push back the next rebuild.
                lastGeofenceUpdateTime = System.currentTimeMillis();
                lastKnownLocation = loc;

                try {
                    List<GeoCampaign> geoCampaigns = ApiInstance.data.getGeoCampaigns();
                    List<TDGeofence> geofences = new ArrayList<TDGeofence>();

                    // Builds the cross product: a campaign with 2 notifications and 3 geofences
                    // yields 6 entries, each carrying that notification's transition type, delay
                    // and name.
                    for (GeoCampaign gc : geoCampaigns){
                        for (Notification n : gc.notifications) {
                            for (TDGeofence g : gc.geofences) {
                                TDGeofence g_ = new TDGeofence();
                                g_.latitude = g.latitude;
                                g_.longitude = g.longitude;
                                g_.transitionType = getTransitionType(n.type);
                                g_.delay = n.delay;
                                g_.notificationName = n.name;
                                g_.id = g.id;
                                g_.radius = (g.radius != 0D && !Double.isNaN(g.radius)) ? g.radius : gc.radius; // fall back to the campaign radius
                                g_.campaign = g.campaign;
                                g_.name = g.name;

                                geofences.add(g_);
                            }
                        }
                    }

                    // If anything below throws, the catch only logs, so the list may stay partly
                    // rebuilt and nothing is registered in that pass.
                    geofenceList.clear();

                    for (TDGeofence g: geofences) {
                        Location location = new Location("");
                        location.setLatitude(g.latitude);
                        location.setLongitude(g.longitude);
                        // Distance from the current location to each geofence center, converted to
                        // miles; this drives the sort and the trackedRadius update.
                        g.distMiles = metersToMiles(loc.distanceTo(location));
                    }

                    Collections.sort(geofences); //sort them by distance (closest geofences are at the beginning)

                    HashMap<String, HashMap<String, Object>> campaignMap = new HashMap<>();
                    HashMap<String, HashMap<String, Object>> notificationMap = new HashMap<>();

                    for (int i = 0; i < geofences.size(); i++) {
                        TDGeofence g = geofences.get(i);
                        float radius = (float)g.radius;
                        // A geofence radius of 0 falls back to the campaign radius; if that is
                        // also 0, 100 meters is used. A NaN campaign radius is not replaced here.
                        if (g.radius == 0D) radius = RADIUS_DEFAULT;
                        // US locale with at least four fraction digits, so 0.5 logs as "0.5000"
                        // whatever the device locale.
                        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                        formatter.setMinimumFractionDigits(4);

                        Logger.TDLogI(this,
                                "GeofenceHandler: adding geofence at distance: " +
                                        formatter.format(g.distMiles) + ", coordinate: " +
                                        g.latitude + ", " + g.longitude +  ", id: " +
                                        g.id + ", type: " + g.transitionType +
                                        ", delay: " + g.delay + " minutes, radius: " +
                                     radius + " meters.");

                        // For example, notification "promo" and id "42" give "promo:42"; in SDK
                        // mode with geofence name "Mall" it becomes "promo:42:__Mall".
                        String requestId = g.notificationName + ":" + g.id;
                        if (Misc.isSdk()) {
                            requestId += ":__" + g.name;
                        }

                        // Longer ids are cut to their first 100 characters, so two long ids that
                        // share a prefix would collide.
                        if (requestId.length() > 100)
                            requestId = requestId.substring(0, 100);

                        MonitoredGeofence mg = new MonitoredGeofence(requestId);
                        // Only the non-SDK path persists the request id; clearGeofences later
                        // reads these records back to remove geofences.
                        if(!Misc.isSdk())
                            mg.save();
                        else if(g.campaign != null) {
                            // Only the first geofence seen for each campaign name records that
                            // campaign's updated date.
                            if(!campaignMap.containsKey(g.campaign.name)) {
                                HashMap<String, Object> data = new HashMap<>();
                                data.put("updated", g.campaign.updatedDate);
                                campaignMap.put(g.campaign.name, data);
                            }

                            // Stored once per notification name; a notification that cannot be
                            // found by name is left out of the stored map.
                            Notification n = ApiInstance.data.getNotificationByName(g.notificationName);
                            if(n != null && !notificationMap.containsKey(g.notificationName)) {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("name", n.name);
                                map.put("type", n.type);
                                map.put("title", n.title);
                                map.put("message", n.message);
                                map.put("delay", n.delay);
                                map.put("weekLimit", n.weekLimit);
                                map.put("minimumRepeatDelay", n.minimumRepeatDelay);
                                map.put("titleDynamic", n.titleDynamic);
                                map.put("messageDynamic", n.messageDynamic);
                                map.put("campaign_name", n.campaign.name);
                                notificationMap.put(g.notificationName, map);
                            }
                        }

                        geofenceList.add(new Geofence.Builder()
                                .setRequestId(requestId)
                                .setCircularRegion(g.latitude, g.longitude, radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(g.transitionType)
                                .setLoiteringDelay(g.delay*60000)
                                .build());

                        // trackedRadius becomes the largest distance among the geofences actually
                        // added, which sets how far the device must move before the next rebuild.
                        if (g.distMiles > trackedRadius)
                            trackedRadius = g.distMiles;

                        if (geofenceList.size() > MAX_GEOFENCES)
                            break;
                    }

                    // store the geo campaign and notifications. This data is used later when processing geofence events
                    if(Misc.isSdk()) {
                        // Each map is written only when it is non-empty, so a pass with no
                        // campaigns keeps the earlier stored values.
                        SharedPreferences prefs = Misc.getSDKPref(ApiInstance.appContext);
                        if(campaignMap.size() > 0) {
                            prefs.edit().putString(GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS, JSON.toJSON(campaignMap).toString()).commit();
                        }
                        if(notificationMap.size() > 0) {
                            prefs.edit().putString(GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS, JSON.toJSON(notificationMap).toString()).commit();
                        }
                    }

                    // Runs once the client is connected: location updates are started only if none
                    // are registered, then the new list is registered.
                    connectGoogleApiClientAndExecute(new OnConnectTask() {
                        @Override
                        public void run(GoogleApiClient googleApiClient) {
                            synchronized (locationCallbackLock) {
                                if (locationCallback == null) {
                                    setLocationUpdates();
                                }
                            }
                            registerGeofences();
                        }
                    });

                }catch(Exception e){
                    Logger.TDLogE(this, "GeofenceHandler :error adding geofences: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Each location the fused provider delivers is fed back into setGeofences, which applies the
     * same time and distance checks.
     */
    private void setLocationUpdates(){
        final long UPDATE_INTERVAL = 15*60*1000; /* 15 mins */
        final long FASTEST_INTERVAL = 5*60*1000; /* 5 mins */

        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // PRIORITY_NO_POWER requests no fixes of its own and only receives locations that other
        // requests produce.
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        locationCallback = new LocationCallback(){
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Empty results are ignored; otherwise only the first location in the batch is
                    // used.
                    if(locationResult == null || locationResult.getLocations().size() == 0) return;
                    Location location = locationResult.getLocations().get(0);
                    setGeofences(location);
                }
        };

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ApiInstance.appContext);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
    }

    // Register the current geofence list with the geofencing client
    private void registerGeofences(){
        // An empty list yields null, and then nothing is sent to the geofencing client.
        GeofencingRequest geoRequest = getGeofencingRequest();
        if (geoRequest == null) return;

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(ApiInstance.appContext);
        geofencingClient.addGeofences(geoRequest,
                getGeofencePendingIntent());
    }

    private int getTransitionType(String type){
        // "exit" and "dwell" map to their transitions, and any other string means enter. A null
        // type throws NullPointerException in the switch, which the catch in setGeofences logs.
        switch (type) {
            case "exit":
                return Geofence.GEOFENCE_TRANSITION_EXIT;
            case "dwell":
                return Geofence.GEOFENCE_TRANSITION_DWELL;
            default:
                return Geofence.GEOFENCE_TRANSITION_ENTER;
        }
    }


    // Build a request from the geofence list, or null if there is nothing to monitor
    private GeofencingRequest getGeofencingRequest() {
        if(geofenceList.size() == 0) return null;
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // Geofences the device is already inside trigger an enter transition as soon as they are
        // registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    // Create a pending intent that delivers geofence transitions to the intent service.
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null)
            return mGeofencePendingIntent;

        // Transitions go to GeofenceTransitionsIntentService using request code 0 and
        // FLAG_UPDATE_CURRENT, so a matching pending intent is reused and its extras are updated.
        Intent intent = new Intent(ApiInstance.appContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(ApiInstance.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static HashMap<String,Object> buildNotificationPayload(Context context, String notificationName, String geofenceName) {
        // Returns null when either name is missing or the notification name is empty.
        if(geofenceName == null || notificationName == null || notificationName.isEmpty()) return null;
        HashMap<String,Object> map = new HashMap<>();
        String _campaignName;
        SharedPreferences settings = Misc.getSDKPref(context);
        String campaignStr = settings.getString(GeofenceHandler.GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS, null);
        String notificationStr = settings.getString(GeofenceHandler.GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS, null);
        String payloadType = "campaign";

        try {
            // If the preferences were never written, or the notification name is not a key, the
            // parse or lookup throws. The catch logs it, and the map then holds at most the
            // geofence name.
            JSONObject notificationObject = new JSONObject(notificationStr);
            JSONObject n = notificationObject.getJSONObject(notificationName);
            if(n != null) {
                String title = n.optString("title");
                String message = n.optString("message");

                // The title and message are swapped for their dynamic versions only when
                // getTitleAndMessage's conditions hold.
                Pair<String, String> titleAndMessage = getTitleAndMessage(title, message, n.optString("titleDynamic"), n.optString("messageDynamic"), geofenceName);
                String notifTitle = titleAndMessage.first;
                String notifMessage = titleAndMessage.second;

                HashMap<String, Object> data = new HashMap<>();
                data.put("title", notifTitle);
                data.put("message", notifMessage);
                data.put("name", n.optString("name"));
                data.put("type", n.optString("type"));
                data.put("delay", n.optInt("delay"));
                data.put("weekLimit", n.optInt("weekLimit"));
                data.put("minimumRepeatDelay", n.optInt("minimumRepeatDelay"));
                map.put("notification", data);

                // A notification with no stored campaign name produces a payload without a
                // "campaign" entry.
                _campaignName = n.optString("campaign_name");
                if (!_campaignName.isEmpty()) {
                    HashMap<String, Object> campaignData = new HashMap<>();
                    campaignData.put("name", _campaignName);
                    JSONObject campaignObject = new JSONObject(campaignStr);
                    JSONObject campaignValues = campaignObject.getJSONObject(_campaignName);
                    if (campaignValues != null) {
                        if (campaignValues.has("updated")) {
                            // The stored "updated" value is returned under the key "updatedDate".
                            campaignData.put("updatedDate", campaignValues.optLong("updated"));
                        }
                    }
                    map.put(payloadType, campaignData);
                }
            }
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            Logger.TDLogI(GeofenceHandler.class, "error processing: " + errorMessage);
        }

        // An empty geofence name is left out, though the payload is still returned.
        if(!geofenceName.isEmpty()) {
            map.put("name", geofenceName);
        }

        return map;
    }

    public static Pair<String, String> getTitleAndMessage(String title, String message, String titleDynamic, String messageDynamic, String geofenceName) {
        // All three must be non-empty. For example, titleDynamic "Welcome to {geofence_name}" with
        // geofence "Mall" gives "Welcome to Mall"; if any is empty, the plain title and message
        // are returned unchanged.
        if(!titleDynamic.isEmpty() && !messageDynamic.isEmpty() && !geofenceName.isEmpty()) {
            title = titleDynamic.replace("{geofence_name}", geofenceName);
            message = messageDynamic.replace("{geofence_name}", geofenceName);
        }

        return new Pair<>(title, message);
    }

    public void connectGoogleApiClientAndExecute(final OnConnectTask task) {
        // Without location permission the task is dropped, and nothing is queued.
        if (!LocationHandler.locationPermissionGranted(ApiInstance.appContext))
            return;

        // The client and its callbacks are created once. Tasks waiting for a connection are queued
        // and all of them run from onConnected.
        if(googleApiClient == null) {
            // With no app context the client is not built, and the task is dropped.
            if(ApiInstance.appContext != null) {
                synchronized (pendingConnectTasks) {
                    pendingConnectTasks.add(task);
                }
                googleApiClient = new GoogleApiClient.Builder(ApiInstance.appContext)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                Logger.TDLogI(this, "Google Api Client connected! ");
                                List<OnConnectTask> tasks;
                                synchronized (pendingConnectTasks) {
                                    // The queue is copied and cleared under the lock, then run
                                    // outside it, so a task can queue more work without
                                    // deadlocking.
                                    tasks = new ArrayList<OnConnectTask>(pendingConnectTasks);
                                    pendingConnectTasks.clear();
                                }
                                for (OnConnectTask t : tasks) {
                                    t.run(googleApiClient);
                                }
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                Logger.TDLogE(this, "failed to connect Google Api Client: " + connectionResult);
                            }
                        })
                        .addApiIfAvailable(LocationServices.API)
                        .build();
                googleApiClient.connect();
            }
        } else {
            if (googleApiClient.isConnected()) {
                // A connected client runs the task right away on the calling thread.
                task.run(googleApiClient);
            } else {
                // The task for this call is queued and runs from onConnected.
                synchronized (pendingConnectTasks) {
                    pendingConnectTasks.add(task);
                }
                // Reconnecting leads to onConnected, which runs every queued task, including any
                // queued by earlier calls.
                googleApiClient.reconnect();
            }
        }
    }

    public void clearGeofences(){
        // Runs only when permission is granted and the client is or becomes connected.
        connectGoogleApiClientAndExecute(new OnConnectTask() {
            @Override
            public void run(GoogleApiClient googleApiClient) {
                // The work runs on a new thread, outside both the connect callback and this
                // handler thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (locationCallbackLock) {
                            if (locationCallback != null) {
                                // Removing the callback and setting it to null lets the next
                                // rebuild register a fresh one.
                                stopLocationUpdates();
                            }
                        }

                        if (ApiInstance.data == null) {
                            return;
                        }

                        // Only ids recorded through MonitoredGeofence.save are found here; with
                        // none recorded, nothing is removed.
                        List<MonitoredGeofence> geofences = ApiInstance.data.getMonitoredGeofences();
                        if (geofences == null || geofences.size() == 0)
                            return;

                        List<String> requestIds = new ArrayList<String>();

                        for (MonitoredGeofence g : geofences) {
                            requestIds.add(g.requestId);
                            // Each local record is deleted before the removal call, so the records
                            // are gone even if that call later fails.
                            g.delete();
                        }

                        LocationServices.getGeofencingClient(ApiInstance.appContext).removeGeofences(requestIds);

                        Logger.TDLogI(this, "clearGeofences: removed: " + requestIds.size() + " geofences");
                    }
                }).start();

            }
        });
    }

    /**
     * Must be called while holding locationCallbackLock; clearGeofences is the only caller.
     */
    private void stopLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(ApiInstance.appContext).removeLocationUpdates(locationCallback);
        locationCallback = null;
    }

    private float metersToMiles(float meters){
        // For example, 1609.34 meters × 0.0006213712 ≈ 1.0 mile.
        return meters*0.0006213712F;
    }
}
