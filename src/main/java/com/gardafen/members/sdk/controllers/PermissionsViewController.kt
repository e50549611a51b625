/*
 * Takes the user through the permissions and services a screen lists under "required", one at a
 * time, and runs the screen action when none are left. setRequests fills the requests queue from
 * screen data, and performRequests executes the request at its head. Each success path (the
 * location permission callback, the location settings result, the Bluetooth state broadcast) calls
 * goToNext, which drops that request and moves on. requestCurrent holds the awaited request and is
 * checked so that only the expected result advances the queue. The Bluetooth receiver is
 * registered only while Bluetooth is awaited.
 */
package com.gardafen.members.sdk.controllers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ActivityResultCallback
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback
import com.gardafen.members.sdk.utils.ServiceRequest
import com.gardafen.members.sdk.utils.ServiceRequestHandler
import com.gardafen.members.sdk.utils.TDRequestCodes
import com.gardafen.members.sdk.views.ClickActionListener
import com.gardafen.permission.PermissionConsumer
import org.json.JSONArray

open class PermissionsViewController : BaseViewController(), ServiceRequestHandler {

    companion object {
        const val NAME = "PermissionsViewController"
    }

    /**
     * The order follows the required list, and the head is the request being worked on. A
     * duplicate key is queued twice, and each remove call drops only one copy.
     */
    protected val requests: ArrayList<ServiceRequest> = ArrayList()
    /**
     * Null while nothing is awaited; callbacks do nothing once it no longer matches their request.
     */
    private var requestCurrent: ServiceRequest? = null
    /**
     * unregisterBluetoothReceiver checks this flag, so it never unregisters a receiver that is not
     * registered, which would throw.
     */
    private var bluetoothReceiverRegistered = false

    /**
     * Told the video permission state on every check; a screen that is itself a
     * PermissionConsumer is its own consumer.
     */
    internal val permissionConsumers: List<PermissionConsumer>
        get() = listOfNotNull(this as? PermissionConsumer)

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The receiver reacts only while Bluetooth is the awaited request; other state
            // changes, including Bluetooth being turned off, are ignored.
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED && requestCurrent == ServiceRequest.SERVICE_BLUETOOTH) {
                if (Misc.isBluetoothEnabled()) {
                    Logger.TDLogI(this, "bluetooth service enabled")
                    // The receiver is unregistered before advancing, so repeated enable broadcasts
                    // cannot move the queue twice.
                    unregisterBluetoothReceiver()
                    requestCurrent?.let { request -> goToNext(request) }
                }
            }
        }
    }

    override fun requestPermissionLocation(request: ServiceRequest?) {
        Logger.TDLogI(this, "requesting permission: location")
        requestCurrent = request

        // A denial does nothing, so the request stays at the head and the next button tap asks
        // again.
        mainAct.setOnRequestPermissionResultCallback(object : RequestPermissionResultCallback {
            override fun onPermissionRequestResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray) {
                if (requestCode == TDRequestCodes.GPS_PERMISSIONS_REQUEST_CODE) {
                    // Only the first result is checked, which matches the single permission
                    // requested below.
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Logger.TDLogI(this@PermissionsViewController, "location permission granted")
                        requestCurrent?.let {
                            goToNext(it)
                        }
                    }
                }
            }
        })
        mainAct.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), TDRequestCodes.GPS_PERMISSIONS_REQUEST_CODE)
    }

    override fun goToNext(request: ServiceRequest?) {
        // A null request, or one not in the queue, removes nothing, and the queue still goes on
        // with its current head.
        requests.remove(request)
        // This is cleared before the next request runs, so a late result for the finished request
        // no longer matches.
        requestCurrent = null
        performRequests()
    }

    override fun requestServiceBluetooth(request: ServiceRequest?) {
        Logger.TDLogI(this, "requesting service: bluetooth")
        requestCurrent = request
        // Any earlier registration is dropped so the same receiver is never registered twice.
        unregisterBluetoothReceiver()
        activity.registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        bluetoothReceiverRegistered = true
        // This class does not read the result of this activity; the queue advances only through
        // the state broadcast.
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), INTENT_REQUEST_ENABLE_BLE)
    }

    override fun requestServiceLocation(request: ServiceRequest?, e: Exception?) {
        // Only a ResolvableApiException can show the settings dialog; with any other exception or
        // null, the request stays pending with no prompt.
        if (e is ResolvableApiException) {
            Logger.TDLogI(this, "requesting service: location")
            requestCurrent = request
            try {
                mainAct.setActivityResultCallback(object : ActivityResultCallback {
                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                        if (requestCode == TDRequestCodes.LOCATION_SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                            // The awaited request must still be location, so a stale result after
                            // moving on does nothing.
                            if (requestCurrent == ServiceRequest.SERVICE_LOCATION) {
                                Logger.TDLogI(this@PermissionsViewController, "location services enabled")
                                requestCurrent?.let {
                                    goToNext(it)
                                }
                            }
                        }
                    }
                })
                e.startResolutionForResult(mainAct, TDRequestCodes.LOCATION_SETTINGS_REQUEST_CODE)
            } catch (sendEx: IntentSender.SendIntentException) {
                // Ignore the error.
            }
        }
    }

    override fun setupScreenWithData(screen: Screen?) {
        super.setupScreenWithData(screen)
        setRequests()
        // The queue starts only when the field with this name is clicked.
        Field.getFieldByName(screenData.fields, "requestServicesButton")?.let {
            it.clickActionListener = object : ClickActionListener {
                override fun onFieldClicked(field: Field?) {
                    performRequests()
                }
            }
        }
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        // Together with onStart, this keeps the onboarding flag set from the time the screen
        // starts until it begins popping.
        mainAct.setUserOnboarding(false)
        unregisterBluetoothReceiver()
    }

    private fun unregisterBluetoothReceiver() {
        if (bluetoothReceiverRegistered) {
            bluetoothReceiverRegistered = false
            activity.unregisterReceiver(bluetoothReceiver)
        }
    }

    override fun onStart() {
        super.onStart()
        mainAct.setUserOnboarding(true)
    }

    private fun setRequests() {
        val obj = Misc.screenDataObject(screenData, "required")
        // A missing value or any non-array value leaves the queue empty, so the first button tap
        // runs the screen action at once.
        if (obj !is JSONArray) {
            return
        }
        Logger.TDLogI(this, "required: $obj")
        val requiredList = JSON.toList(obj)
        for (required in requiredList) {
            // Non-string entries and strings that match no ServiceRequest key are skipped without
            // notice; for example, two known keys and one unknown key queue two requests.
            if (required !is String) {
                continue
            }
            ServiceRequest.values().find { it.key == required }?.let {
                requests.add(it)
            }
        }
    }

    protected fun performRequests() {
        if (requests.isNotEmpty()) {
            val request = requests.first()
            // The head stays queued until goToNext removes it, so calling this again executes the
            // same request again.
            request.execute(this, activity)
        } else {
            // An empty queue runs the screen's action, and this happens on the first tap when
            // nothing was required.
            screenActionRequested()
        }
    }
}
