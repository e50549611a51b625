/*
 * Keeps the location-alerts switch on this screen in step with two stored preferences and the
 * fine-location permission. setupScreenWithData shows the switch on only when both the allowed and
 * monitoring preferences are true and, above API 22, the permission is granted; it then attaches a
 * change listener. Turning the switch on hands failAction and this controller to the activity's
 * location handler. After that, onLocationPermissionGranted stores true and
 * onLocationPermissionDenied runs failAction. Turning the switch off stores false, and on each
 * resume a checked switch is rechecked.
 */
package com.gardafen.members.sdk.controllers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

public final class LocationNotificationsViewController extends BaseViewController {

    public static final String NAME = "LocationNotificationsViewController";

    private FormCellWithSwitch locationSwitch;
    /**
     * Unchecks the switch and stores false so the switch and the preference agree after a failed
     * attempt; the denial callback runs it, and it is also passed to performLocationChecks.
     */
    private Runnable failAction = () -> {
        locationSwitch.setChecked(false);
        saveGeoMonitoringPref(false);
    };

    @Override
    public void setupScreenWithData(final Screen screen) {
        super.setupScreenWithData(screen);
        final View inputField = this.fields.get("locationAlertsSwitch");
        if (inputField != null && inputField instanceof FormCellWithSwitch) {
            this.locationSwitch = (FormCellWithSwitch) inputField;
            final boolean allowed = ApiInstance.getPref("pref_location_allowed", false);
            final boolean enabled = ApiInstance.getPref("pref_monitoring_location_enabled", false);
            if (allowed && enabled) {
                // Runtime permissions do not exist up to API 22, so on those versions the two
                // stored preferences alone decide the switch state.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    this.locationSwitch.setChecked(true);
                } else {
                    final int res = this.mainAct.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (res == PackageManager.PERMISSION_GRANTED) {
                        this.locationSwitch.setChecked(true);
                    } else {
                        this.locationSwitch.setChecked(false);
                    }
                }
            } else {
                this.locationSwitch.setChecked(false);
            }

            // The listener is attached only after the initial setChecked calls, so restoring the
            // saved state never triggers locationSwitchDidChange.
            this.locationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> locationSwitchDidChange());
        }
    }

    private void locationSwitchDidChange() {
        if (this.locationSwitch.isChecked()) {
            this.mainAct.locationHandler.performLocationChecks(this.failAction, this);
        } else {
            saveGeoMonitoringPref(false);
        }
    }

    /**
     * Writes the monitoring preference unless Misc.isSdk() returns true, in which case the call
     * has no effect for either value.
     */
    public static void saveGeoMonitoringPref(final boolean value) {
        if (Misc.isSdk()) {
            return;
        }
        ApiInstance.setPref("pref_monitoring_location_enabled", value);
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        saveGeoMonitoringPref(true);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        this.failAction.run();
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (this.locationSwitch != null && this.locationSwitch.isChecked()) {
            // Passes null as the first argument and, as the second, a lambda that unchecks the
            // switch and stores false, the same undo that failAction performs.
            this.mainAct.locationHandler.isAppReadyToUseLocation(null, () -> {
                this.locationSwitch.setChecked(false);
                saveGeoMonitoringPref(false);
            });
        }
    }

}
