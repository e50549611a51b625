/*
 * Both flows register their result callback on the activity before they start the system request,
 * so the answer finds it when it comes back. Permission is checked first and location services
 * second, and the screen hears either granted or denied. A fetch keeps its CancellationTokenSource
 * in pendingRequest. A newer fetch or a pause cancels the running one, and that cancelled fetch
 * then ends through its onFail. Task listeners are attached with the activity, so Play services
 * ties them to the activity's lifecycle. All optional actions go through run, so null actions are
 * allowed throughout.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * The activity's access to the device location. performLocationChecks asks for the location
 * permission when it is missing and for location services when they are off, then tells the
 * screen through onLocationPermissionGranted or onLocationPermissionDenied; services left off run
 * the fail action. getLastLocation fetches the current location, keeps it as the last fetched one
 * and hands it to the screen's onLocationReceived.
 */
public class LocationHandler {
    private final ActivityBase activity;
    /**
     * Set only on a successful fetch. A failed fetch keeps the earlier location, and the value is
     * null until the first success.
     */
    private Location lastFetchedLocation;
    /**
     * Token of the newest fetch still running. Its completion clears it only while it is still the
     * newest.
     */
    private CancellationTokenSource pendingRequest;

    public LocationHandler(ActivityBase activity) {
        this.activity = activity;
    }

    public static boolean locationPermissionGranted(Context context) {
        // Either fine or coarse permission counts, and a null context counts as not granted.
        return context != null
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public Location getLastFetchedLocation() {
        return lastFetchedLocation;
    }

    public void performLocationChecks(final Runnable failAction, final BaseViewController listener) {
        // With permission already held no prompt appears and the stored preference is not written.
        if (locationPermissionGranted(activity)) {
            checkLocationServices(failAction, listener);
            return;
        }
        // Registered before the request so the activity has it when the answer returns.
        activity.setOnRequestPermissionResultCallback((requestCode, permissions, grantResults) -> {
            boolean granted = false;
            // Granted if any one result is granted: fine denied and coarse granted gives true. An
            // empty result array gives false.
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            // The answer is stored each time, whether true or false.
            ApiInstance.setPref(ApiInstance.PREF_LOCATION_ALLOWED, granted);
            if (granted) {
                checkLocationServices(failAction, listener);
            } else {
                listener.onLocationPermissionDenied();
            }
        });
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                TDRequestCodes.GPS_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Runs onReady when the permission is granted and location services are on, else onNotReady;
     * either may be null.
     */
    public void isAppReadyToUseLocation(Runnable onReady, Runnable onNotReady) {
        // Only checks; unlike performLocationChecks it asks the user for nothing.
        run(locationPermissionGranted(activity) && locationServicesEnabled() ? onReady : onNotReady);
    }

    public void getLastLocation(BaseViewController listener, Runnable onFail, Runnable onStart) {
        getLastLocation(listener, onFail, onStart, null);
    }

    /**
     * onStart runs when the fetch starts; then either onFail runs (no permission, no location), or
     * the location goes to the listener and onComplete runs.
     */
    public void getLastLocation(final BaseViewController listener, final Runnable onFail, Runnable onStart, final Runnable onComplete) {
        // Without permission onStart never runs, only onFail.
        if (!locationPermissionGranted(activity)) {
            run(onFail);
            return;
        }
        run(onStart);
        // Cancelling the earlier fetch makes its task unsuccessful, so that caller's onFail runs
        // when it completes.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        final CancellationTokenSource request = new CancellationTokenSource();
        pendingRequest = request;
        try {
            LocationServices.getFusedLocationProviderClient(activity)
                    .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, request.getToken())
                    .addOnCompleteListener(activity, task -> {
                        // A cancelled older fetch must not clear the field that now holds the
                        // newer one.
                        if (pendingRequest == request) {
                            pendingRequest = null;
                        }
                        // A failed or cancelled task and a successful one with no fix both give
                        // null here and take the fail path.
                        Location location = task.isSuccessful() ? task.getResult() : null;
                        if (location == null) {
                            Logger.TDLogE(LocationHandler.this, "no location: " + task.getException());
                            run(onFail);
                            return;
                        }
                        lastFetchedLocation = location;
                        listener.onLocationReceived(location);
                        run(onComplete);
                    });
        } catch (SecurityException e) {
            // The provider throws this when the permission is missing at call time; the caller
            // still gets onFail.
            Logger.TDLogE(this, e.getMessage());
            run(onFail);
        }
    }

    public void onActivityResumed() {
    }

    /**
     * A fetch still running when the activity pauses is cancelled, which ends it as failed.
     */
    public void onActivityPaused() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    private boolean locationServicesEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // No LocationManager counts as services off.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * With services off, asks the user to turn them on; a refusal runs the fail action.
     */
    private void checkLocationServices(final Runnable failAction, final BaseViewController listener) {
        // Services already on need no settings check or dialog.
        if (locationServicesEnabled()) {
            listener.onLocationPermissionGranted();
            return;
        }
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 0).build())
                .build();
        LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
                .addOnSuccessListener(activity, response -> listener.onLocationPermissionGranted())
                .addOnFailureListener(activity, e -> {
                    // Only a resolvable failure can show the system dialog; any other failure runs
                    // failAction at once.
                    if (!(e instanceof ResolvableApiException)) {
                        run(failAction);
                        return;
                    }
                    // Set before the dialog starts. Anything but RESULT_OK for the settings code,
                    // a dismissed dialog included, runs failAction.
                    activity.setActivityResultCallback((requestCode, resultCode, data) -> {
                        if (requestCode == TDRequestCodes.LOCATION_SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                            listener.onLocationPermissionGranted();
                        } else {
                            run(failAction);
                        }
                    });
                    // If the dialog cannot be launched the callback just set never fires, so
                    // failAction runs here instead.
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(activity, TDRequestCodes.LOCATION_SETTINGS_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException ex) {
                        run(failAction);
                    }
                });
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
