/*
 * Builds the URL request a view controller sends by copying the stored request and layering
 * parameters onto it in a fixed order. The order is: hidden fields from the previous response,
 * parameters from the base controller, the logged-in member id, selected data, device and app
 * flags, and supported biometrics. Because later puts overwrite earlier ones on the same key, that
 * order decides which value wins. When the screen asks to deprioritize field values, hidden fields
 * are instead synced both ways with the request, at the start and again at the end.
 */
package com.gardafen.members.sdk.utils.vchelper

import android.Manifest
import android.content.pm.PackageManager
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.asMapOfStrings
import org.json.JSONException
import org.json.JSONObject

/**
 * UIViewController helper class
 * building URLRequests for the controller
 */
class UrlRequestBuilder(private val vcDataProvider: IVCDataProvider) {

    private fun getScreenData(): Screen {
        return vcDataProvider.screen
    }

    private fun getUrlRequest(): URLRequest? {
        return vcDataProvider.urlRequest
    }
    private fun setUrlRequest(request: URLRequest?) {
        vcDataProvider.urlRequest = request
    }

    private fun getUrlResponse(): URLResponse? {
        return vcDataProvider.urlResponse
    }

    private fun getSelectedData(): HashMap<String, Any?> {
        return vcDataProvider.selectedData
    }

    private fun getMainAct(): MainActivity {
        return vcDataProvider.mainAct
    }

    private fun getActivity(): ActivityBase {
        return vcDataProvider.activity!!
    }

    private fun getBaseController(): BaseViewController {
        return vcDataProvider.baseController
    }

    /**
     * Initializes a URLRequest by copying its own data and incorporating the properties and information held by the object calling this method
     */
    fun buildURLRequest() : URLRequest {
        // The stored request is created on demand, and parameters are added to its copy rather
        // than to the stored object.
        if (getUrlRequest() == null) {
            setUrlRequest(URLRequest())
        }

        val localURLRequest = getUrlRequest()?.copy() ?: URLRequest()

        // Parameters are added through the base controller rather than by calling
        // addParamsToUrlRequest here directly.
        getBaseController().addParamsToUrlRequest(localURLRequest)

        // A missing member_id on this screen is only logged, and the request is still returned.
        if (getScreenData().name == "ConsultationMembers") {
            val memberId = localURLRequest.params["member_id"]?.toString()
            if (memberId.isNullOrEmpty()) {
                ApiInstance.activityHelper.logException(Exception("ConsultationMembers, member_id empty"))
            }
        }

        return localURLRequest
    }

    /**
     * Adds a default set of parameters to an URL Request
     *
     * @param request request to which will be added default set of parameters
     */
    fun addParamsToUrlRequest(request: URLRequest) {

        val containsDeprioritizeFieldValues = getScreenData().params.contains("TDScreenOptionDeprioritizeFieldValues")

        // With this option set, nothing is added and the request is left as it arrived.
        if (getScreenData().params.contains("TDScreenOptionDontSendParams")) {
            return
        }

        //return data from previous screen, it will be replaced by fields data and controller parameters
        if (getUrlResponse()?.responseHiddenFields != null && !containsDeprioritizeFieldValues) {
            try {
                request.params.putAll(JSON.toMap(getUrlResponse()?.responseHiddenFields))
            }catch (ignore: Exception) { }
        }

        if (containsDeprioritizeFieldValues) {
            // This runs before the controller's own params are added, so it reads only the params
            // the request already holds at this point.
            updateControllerHiddenFields(request)
        }

        //Adds a set of paramaters from a BaseViewController to its URL Request.
        request.addParamsFromBaseViewController(getBaseController())

        //adds the logged in member id for authenticated users
        if (ApiInstance.currentUser != null && !Misc.isBestDoctors(getMainAct()) && isUserLoggedIn()) {
            // The member id is sent only when a user exists, the app is not the one
            // Misc.isBestDoctors detects, and isUserLoggedIn holds.
            request.params["logged_in_member_id"] = ApiInstance.currentUser?.memberID
        }

        //adds params from selected data
        if (getSelectedData().size > 0) {
            // A HashMap copies only its String keys; a JSONObject copies every key; anything else
            // sends the whole selectedData map under "selectedData".
            if (getSelectedData().containsKey("url_request_data") && getSelectedData()["url_request_data"] is HashMap<*, *>) {
                //if we already have object from backend we use it
                val dataHashMap = getSelectedData()["url_request_data"] as HashMap<*, *>?
                for (key in dataHashMap!!.keys) {
                    if (key is String) {
                        request.params[key] = dataHashMap[key]
                    }
                }
            } else if (getSelectedData().containsKey("url_request_data") && getSelectedData()["url_request_data"] is JSONObject) {
                //if we already have object from backend we use it
                val dataJson = getSelectedData()["url_request_data"] as JSONObject?
                if (dataJson!!.keys().hasNext()) {
                    val ir = dataJson.keys()
                    while (ir.hasNext()) {
                        val key = ir.next()
                        try {
                            request.params[key] = dataJson[key]
                        }
                        catch (je: JSONException) { }
                    }
                }
            }
            else {
                request.params["selectedData"] = getSelectedData()
            }
        }

        // The flag is only ever set to true; when the package is absent or the option is off, the
        // key is left out.
        val isKinsaAvailable = Misc.isPackageInstalled(getActivity(), getActivity().resources.getString(R.string.kinsa_package_name))
        if (getScreenData().params.contains("TDScreenOptionKinsaAvailability") && isKinsaAvailable) {
            request.params["is_kinsa_app_available"] = true
        }

        //demo mode
        if (!getMainAct().resources.getBoolean(R.bool.isProduction) && GardafenSdkPreferences.instance.isDemoModeEnabled) {
            request.params["demo_mode_enabled"] = "1"
        }

        //turn bluetooth and location scenarios
        if (getScreenData().params.contains("TDScreenOptionIncludeAppEntryParams")) {
            request.params["service_status_bluetooth"] = Misc.isBluetoothEnabled()
            request.params["service_status_location"] = Misc.isLocationEnabled(getActivity())
            request.params["permission_status_location"] = Misc.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)

            // This key is added only while fine location is not granted; otherwise it is left out.
            if (getMainAct().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                request.params["can_ask_for_location_permission"] = true
            }
        }

        request.params["supported_biometrics"] = getMainAct().biometrics.supportedBiometrics()

        //if we have hiddenFields update them by values of textFields
        if (containsDeprioritizeFieldValues) {
            // Runs after all other params so the response hidden fields reflect final request
            // values.
            if ( (getUrlResponse()?.responseHiddenFields ?: null) != null) {
                updateResponseHiddenFields(request)
            }
        }
    }

    /**
     * Update hiddenFields values in baseViewController by textFields values
     *
     * @param request URLRequest whose values will be taken into account
     */
    private fun updateControllerHiddenFields(request: URLRequest) {

        // Only hidden fields named in params are touched, and a value that isn't a String sets
        // their text to null.
        for (hiddenField in getBaseController().screenData.hiddenFields) {

            if (request.params.containsKey(hiddenField.name) ==false) {
                continue
            }

            val textFromTextFields = request.params.get(hiddenField.name)
            if (textFromTextFields != hiddenField.text) {
                hiddenField.text = textFromTextFields as? String
            }
        }
    }

    /**
     * Update response hidden fields in baseViewController by text fields
     *
     * @param request URLRequest whose values will be taken into account
     */
    private fun updateResponseHiddenFields(request: URLRequest) {
        // Example: hidden fields {a:"1", b:"2"} and params {a:"9"} make hidden a "9" and add b="2"
        // to the params.
        for ((key, value) in getUrlResponse()?.responseHiddenFields?.asMapOfStrings() ?: emptyMap()) {
            if (request.params.containsKey(key) == true) {
                getUrlResponse()?.responseHiddenFields?.put(key, request.params[key])
            } else {
                request.params[key] = value
            }
        }
    }

    /**
     * Requires stored credentials and no auth overlay showing; a missing API or activity instance
     * counts as false.
     */
    private fun isUserLoggedIn(): Boolean {
        val hasCredentials = ApiInstance.gardafenAPI?.hasCredentials() ?: false
        val isIDPAuthenticationRunning = MainActivity.mainActivity?.isAuthOverlayShowing() ?: false
        return hasCredentials && !isIDPAuthenticationRunning

    }
}
