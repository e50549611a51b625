/*
 * Holds pending deep-link and deferred push payloads as JSON strings in GardafenSdkPreferences and
 * releases them to a screen only when it may act on them. A screen calls handleDeepLink or
 * handleDeferredNotificationAction with its DeepLinkController. Both parse the stored string, ask
 * shouldHandleReceivedAction, and only then consume the payload, so a refused payload stays stored
 * for a later screen. The gate lets the URLs listed in requiresLogin through at once. Otherwise it
 * checks the requesting screen name or, when there is none, checks for a logged-in user and no
 * authentication screen.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdkPreferences
import org.json.JSONObject

@Suppress("BooleanMethodIsAlwaysInverted", "unused")
object DeepLinkUtils {
    /**
     * Will process "deepLinkParams" and route the user to the appropriate place
     *
     * @param deepLinkController - Implementation of a deep link controller
     * @param screenName         - The name of the screen that is requesting deep link params be handled
     */
    @JvmStatic
    fun handleDeepLink(
        deepLinkController: DeepLinkController,
        screenName: String? = null
    ) {
        GardafenSdkPreferences.instance.deepLinkParams?.let {
            // A stored string that is not valid JSON makes the JSONObject constructor throw out of
            // this call, and the string stays stored.
            JSONObject(it).run {
                if (shouldHandleReceivedAction(this, deepLinkController, screenName)) {
                    // Params are cleared before dispatch, so a handleDeepLink call made while the
                    // controller handles this action finds nothing to replay. isFromPush is always
                    // false on this path.
                    clearDeepLinkParams()
                    val actionType = optString("action_type")
                    deepLinkController.onHandleReceivedAction(actionType, this, false)
                }
            }
        }
    }

    /**
     * Will process "deferredNotificationActionToPerform" and route the user to the appropriate place
     *
     * @param deepLinkController - Implementation of a deep link controller
     * @param screenName         - The name of the screen that is requesting deferred notification params be handled
     */
    @JvmStatic
    fun handleDeferredNotificationAction(
        deepLinkController: DeepLinkController,
        screenName: String? = null
    ) {
        val preferences = GardafenSdkPreferences.instance
        preferences.deferredNotificationActionToPerform?.let {
            JSONObject(it).run {
                if (shouldHandleReceivedAction(
                        this,
                        deepLinkController,
                        screenName
                    )
                ) {
                    // The alert text is read before both stored values are cleared, and they are
                    // cleared only after processPushMessage returns.
                    MainActivity.mainActivity.processPushMessage(
                        preferences.deferredNotificationAlertText,
                        this
                    )
                    preferences.deferredNotificationActionToPerform = null
                    preferences.deferredNotificationAlertText = null
                }
            }
        }
    }

    /**
     * Checks if we should redirect to the given page DEEPLINK or PUSH
     *
     * @param actionParamsJson   - The "data" portion of the deep link JSON object response
     * @param deepLinkController - Implementation of a deep link controller
     *
     * @return - true if we should handle deep link redirect, otherwise false
     */
    fun shouldHandleReceivedAction(
        actionParamsJson: JSONObject,
        deepLinkController: DeepLinkController
    ) =
        shouldHandleReceivedAction(actionParamsJson, deepLinkController, null)

    /**
     * Checks if we should redirect to the given page DEEPLINK or PUSH
     *
     * @param actionParamsJson   - The "data" portion of the deep link JSON object response
     * @param deepLinkController - Implementation of a deep link controller
     *
     * @return - true if we should handle deep link redirect, otherwise false
     */
    fun shouldHandleReceivedAction(
        actionParamsJson: JSONObject,
        deepLinkController: DeepLinkController,
        screenName: String?
    ): Boolean {
        // optString gives an empty string for a missing mobile_url; that matches no exception, so
        // it counts as needing login.
        return actionParamsJson
            .optString("mobile_url")
            .run {
                if (!requiresLogin(this)) {
                    true
                } else screenName?.let {
                    var launchScreenName: String? =
                        actionParamsJson
                            .optString("mobile_launch_screen_name")
                    // A blank launch screen name is treated as absent, so the controller's home
                    // screen becomes the target.
                    if (launchScreenName.isNullOrBlank()) {
                        launchScreenName = null
                    }
                    it == (launchScreenName
                        ?: deepLinkController.homeScreenName)
                            && !deepLinkController.isAuthScreenShowing()
                } ?: (ApiInstance.currentUser != null
                        && !deepLinkController.isTopViewControllerAuthScreen()
                        && !deepLinkController.isAuthScreenShowing())
            }
    }

    /**
     * Allows the settings of deep linking params.
     *
     * @param deepLinkParams - JSON string of prior deep linking params.
     */
    @JvmStatic
    fun setDeepLinkParams(deepLinkParams: String?) {
        // The stored string is what handleDeepLink later parses; passing null removes it.
        GardafenSdkPreferences.instance.deepLinkParams = deepLinkParams
    }

    /**
     * Allows a way to clear deep link params.
     */
    @JvmStatic
    fun clearDeepLinkParams() {
        setDeepLinkParams(null)
    }

    /**
     * Implemented by the host screen, which answers the authentication and home-screen questions
     * the gate asks and performs the routing.
     */
    interface DeepLinkController {
        /**
         * This allows us to redirect the user to the correct page
         *
         * @param actionType   - The "action_type" received from the deep link response
         * @param actionParams - The "data" portion of the deep link JSON object response
         * @param isFromPush   - True if the action comes from a push notification, otherwise false
         */
        fun onHandleReceivedAction(actionType: String, actionParams: JSONObject, isFromPush: Boolean)

        /**
         * @return - true if the current screen is an authentication screen, otherwise false
         */
        fun isTopViewControllerAuthScreen(): Boolean
        fun isAuthScreenShowing(): Boolean
        /**
         * Used as the launch screen when the payload names none; if it is null too, a request with
         * a screen name never matches.
         */
        val homeScreenName: String?
    }

    // Screens that can be opened from a deep link without a logged in user
    private fun requiresLogin(mobileUrl: String) = when {
        // Matching is by substring anywhere in the URL, so any URL containing one of these paths
        // skips the login requirement.
        mobileUrl.contains("screens/authentication/forgot_password_token") -> false
        mobileUrl.contains("screens/welcomePage") -> false
        mobileUrl.contains("screens/one_click_video") -> false
        mobileUrl.contains("screens/retail_registration/type_selection") -> false
        mobileUrl.contains("screens/refer_a_coworker") -> false
        mobileUrl.contains("screens/accolade_oauth") -> false
        mobileUrl.contains("screens/welcome_page") -> false
        mobileUrl.contains("screens/verify_identity") -> false
        else -> true
    }
}
