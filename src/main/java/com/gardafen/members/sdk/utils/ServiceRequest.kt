/*
 * Steps of a check for services and permissions before a screen goes on. Each constant tests one
 * condition through Misc and, when it holds, calls goToNext on the handler with itself; otherwise
 * it passes itself to the matching request method, so the handler knows which step to retry.
 * PERMISSIONS_VIDEO instead asks the activity for its permissions directly.
 */
package com.gardafen.members.sdk.utils

import android.Manifest
import android.app.Activity

import com.google.android.gms.location.LocationSettingsResponse

enum class ServiceRequest(val key: String) {
    SERVICE_BLUETOOTH("service_bluetooth") {
        override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
            if (Misc.isBluetoothEnabled()) {
                requestHandler.goToNext(SERVICE_BLUETOOTH)
            } else {
                requestHandler.requestServiceBluetooth(SERVICE_BLUETOOTH)
            }
        }
    },
    SERVICE_LOCATION("service_location") {
        override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
            // The location check answers through a callback, so execute returns before either
            // handler method is called.
            Misc.locationServicesStatus(activity, object : Misc.LocationServiceResult {
                override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                    requestHandler.goToNext(SERVICE_LOCATION)
                }

                override fun onFailure(e: Exception) {
                    requestHandler.requestServiceLocation(SERVICE_LOCATION, e)
                }
            })
        }
    },
    PERMISSION_LOCATION("permission_location") {
        override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
            if (Misc.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestHandler.goToNext(PERMISSION_LOCATION)
            } else {
                requestHandler.requestPermissionLocation(PERMISSION_LOCATION)
            }
        }
    },
    /**
     * Asks for the camera and microphone together; the screen checks the result itself on its next
     * start or resume.
     */
    PERMISSIONS_VIDEO("permissions_video") {
        override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
            if (Misc.arePermissionsGranted(activity, Constants.VIDEO_PERMISSIONS)) {
                requestHandler.goToNext(PERMISSIONS_VIDEO)
            } else {
                // The request code lets the activity's permission result callback tell this
                // request apart from others.
                activity.requestPermissions(Constants.VIDEO_PERMISSIONS.toTypedArray(), TDRequestCodes.VIDEO_PERMISSIONS_REQUEST_CODE)
            }
        }
    };

    /**
     * Empty default; every constant overrides it.
     */
    open fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {}
}
