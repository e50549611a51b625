/*
 * Handles a screen action by loading the target screen by the action's identifier, using a freshly
 * built URL request and the current response. If the action requires it, the current fields must
 * be complete first. The pre-navigation handler gets first say. Otherwise a screen with progress
 * zero closes an open modal, and any other screen is pushed with request parameters optionally
 * forwarded from the action data.
 */
package com.gardafen.members.sdk.action

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import com.gardafen.members.sdk.utils.vchelper.PreNavigationHandler
import com.gardafen.members.sdk.utils.vchelper.UrlRequestBuilder

class ScreenActionHandler(private val action: Action,
                          private val vcDataProvider: IVCDataProvider,
                          private val urlRequestBuilder: UrlRequestBuilder,
                          private val preNavigationHandler: PreNavigationHandler) : IActionHandler {

    private val urlResponse: URLResponse?
        get() = vcDataProvider.urlResponse

    private val mainAct: MainActivity
        get() = vcDataProvider.mainAct

    private val activity: ActivityBase?
        get() = vcDataProvider.activity

    private val baseController: BaseViewController
        get() = vcDataProvider.baseController

    private val navigationController: NavigationController
        get() = vcDataProvider.navigationController



    override fun handleAction() {
        // Computed before the validation check; null when the action does not ask for forwarding.
        val forwardedParams = getForwardedParams(action)
        // When validation is required and fails, nothing is loaded or navigated.
        if (action.needsValidation && baseController.validateFieldCompletion(null) != null) {
            return
        }

        // Clears any shown error before loading, even if no screen is then found.
        mainAct.hideError()
        val newController = Screen.loadScreenByIdentifier(activity, action.value,
            urlRequestBuilder.buildURLRequest(), urlResponse,
            action.data
        )

        if (newController != null) {
            Logger.TDLogI(this, " found screen for identifier: " + action.value + ", name: " + newController.screenData.name +
                    ", progress: " + newController.screenData.progress + ", controller: " + newController.screenData.osController)
            if ( this.preNavigationHandler.handlePreNavigation(action, newController, null)) {
                Logger.TDLogI(this, " screen action pre-navigation handled: " + action.preNavigation)
            } else if (newController.screenData.progress == 0 && mainAct.navigationController.showingModalScreen()) {
                mainAct.navigationController.hideModalScreen()
            } else {
                navigationController.pushViewController(newController, true, null, forwardedParams)
            }
        } else {
            Logger.TDLogE(this, " ERROR: no screen found for identifier: " + action.value)
        }
    }

    private fun getForwardedParams(action: Action) : HashMap<String, Any>?{

        // Requires both the forwarding flag in preNavigation and a url_request_data entry in the
        // data; otherwise the result is null.
        if (action.preNavigation.contains("TDActionNavForwardUrlRequestParams") && action.data != null && action.data.has("url_request_data")){
            try {
                return JSON.toMap(action.data.optJSONObject("url_request_data"))
            } catch (e: Exception){
                // Conversion errors are only logged and fall through to null, so navigation still
                // proceeds without forwarded params.
                Logger.TDLogE(this, "getForwardedParams error: ${e.message}")
            }

        }

        return null
    }

}
