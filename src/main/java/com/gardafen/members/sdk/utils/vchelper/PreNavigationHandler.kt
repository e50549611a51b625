/*
 * Runs the pre-navigation steps named on an Action before a new screen is shown, reading all
 * navigation and request state through the IVCDataProvider given at construction.
 * handlePreNavigation checks the step names in a fixed order: closing a modal on the parent stack,
 * fetching geolocation, stripping request parameters, and dropping intermediate screens. A true
 * result means this class has taken over the navigation, either by pushing the screen itself or by
 * running the supplied Runnable once an asynchronous step ends. False means the caller must
 * continue. The private getters read the provider on every access, so they return its current
 * request and controllers.
 */
package com.gardafen.members.sdk.utils.vchelper

import android.location.Location
import android.widget.FrameLayout

import androidx.core.view.allViews

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.addLocationData

import org.json.JSONArray

class PreNavigationHandler(private val vcDataProvider: IVCDataProvider) {

    private val urlRequest: URLRequest?
        get() = vcDataProvider.urlRequest

    private val mainAct: MainActivity
        get() = vcDataProvider.mainAct

    private val baseController: BaseViewController
        get() = vcDataProvider.baseController

    private val navigationController: NavigationController
        get() = vcDataProvider.navigationController

    /**
     * Order matters: a modal close or a granted geolocation step returns before params are
     * modified or screens dropped, so later steps are skipped for those actions. The param step
     * does not return, so a drop step listed with it still runs.
     */
    fun handlePreNavigation(action: Action, screen: BaseViewController?, r: Runnable?): Boolean {
        if (!action.preNavigation.isNullOrEmpty()) {
            val parentNavController: NavigationController? = navigationController.parentNavController
            if ((parentNavController !== null) && action.preNavigation.contains(
                    "TDActionNavCloseModalScreen"
                )
            ) {
                // The push waits for the animated hide to finish, and handlePostNavigation then
                // targets the parent stack because preNavigation holds the close step.
                parentNavController.hideModalScreen(true) {
                    handlePostNavigation(action, screen, r)
                }
                return true
            }
            if (action.preNavigation.contains("TDActionNavGetGeolocation")){
                // Without permission this step is skipped and the checks below still run. With
                // permission, r runs only after the location request reports back.
                if(LocationHandler.locationPermissionGranted(mainAct)) {
                    Logger.TDLogI(this, "Fetching geolocation")
                    handlePreNavigationGeoLocation(r)
                    return true
                }
            }
            if (action.preNavigation.contains("TDActionModifyUrlRequestParams")) {
                modifyUrlRequestParams(action)
            }
            if (action.preNavigation.contains("TDActionNavDropScreens")) {
                handlePreDropScreens(action, screen, r)
                return true
            }
        }
        return false
    }

    /**
     * Acts only when postNavigation lists the push step; otherwise nothing happens, and r is not
     * run either. With a null screen, r runs instead of a push.
     */
    private fun handlePostNavigation(action: Action, newScreen: BaseViewController?, r: Runnable?) {
        if (!action.postNavigation.isNullOrEmpty()
            && action.postNavigation.contains("TDActionNavPushViewController")) {
            if (newScreen != null) {
                val parentNavController: NavigationController? = navigationController.parentNavController
                if (action.preNavigation?.contains("TDActionNavCloseModalScreen") == true && parentNavController != null) {
                    parentNavController.pushViewController(newScreen, true)
                } else {
                    navigationController.pushViewController(newScreen, true)
                }
            } else {
                r?.run()
            }
        }
    }

    private fun handlePreNavigationGeoLocation(onPreNavigationHandled: Runnable?) {
        // The first and last callbacks both run the continuation, so navigation goes on whether or
        // not a location was found; the middle callback leaves it untouched.
        mainAct.locationHandler.getLastLocation(
            baseController,
            {
                Logger.TDLogI(this, "Failed to get geolocation")
                onPreNavigationHandled?.run()
            },
            {
                // do nothing
            },
            {
                val locationObj: Location? = mainAct.locationHandler.getLastFetchedLocation()
                if (locationObj != null) {
                    Logger.TDLogI(this, "Successfully retrieved geolocation")
                    // The location is added to the provider's current urlRequest only when a last
                    // fetched location exists.
                    urlRequest.addLocationData(locationObj)
                }
                onPreNavigationHandled?.run()
            })
    }

    private fun handlePreDropScreens(action: Action, screen: BaseViewController?, r: Runnable?) {
        // A missing or non-String "screen" value becomes null, which later means no screens are
        // dropped. With a null screen nothing is pushed and r never runs.
        val dropUntil = action.data["screen"] as? String
        if (screen != null) {
            navigationController.pushViewController(screen,
                true,
                dropScreensOnCompleteAnimationRunnable(dropUntil, r),
                null)
        }
    }

    private fun dropScreensOnCompleteAnimationRunnable(dropUntil: String?, r: Runnable?): Runnable? {
        // Without a target name the plain continuation is used once the push animation completes.
        if(dropUntil.isNullOrEmpty()){
            return r
        }
        return Runnable {
            // The continuation runs before the drop, so it still sees the intermediate screens on
            // the stack.
            if (r != null) {
                r.run()
            }
            val controllers = navigationController.controllers
            val screenPlaceholder: FrameLayout = navigationController.screenPlaceholder
            val indexToDrop: Int = controllers.indexOfFirst { it.screenData.name == dropUntil }
            // Example: stack [A,B,C,D,E] with dropUntil B gives index 1; C is removed (size 4),
            // then D (size 3), and the loop stops at 1 < 1, leaving [A,B,E].
            if ((indexToDrop > -1) && (controllers.size > 2)) {
                // Drop the screens after the target one until only the last two remain above it
                while (indexToDrop < controllers.size - 2) {
                    // Each controller's field values are passed to checkAndSaveFieldValues while
                    // it is still in the list, before it is removed.
                    navigationController.checkAndSaveFieldValues(controllers[indexToDrop + 1])
                    val controllerToRemove = controllers.removeAt(indexToDrop + 1)
                    removeControllerAndHisViews(controllerToRemove, screenPlaceholder)
                }
            }
        }
    }

    /**
     * Removes from the screenPlaceHolder the child views that contain the views of the given
     * controller.
     *
     * @param removedController the controller whose views need to be removed
     * @param screenPlaceHolder the place holder where the controller's views need to be cleaned
     */
    private fun removeControllerAndHisViews(removedController: BaseViewController, screenPlaceHolder: FrameLayout) {
        val latestChildViewCount = screenPlaceHolder.childCount
        for (i in 0 until latestChildViewCount) {
            val childView = screenPlaceHolder.getChildAt(i)
            val childViewHierarchy = childView?.allViews
            // A child is removed when its view tree contains the removed controller's
            // screenItemsContainer.
            if (childViewHierarchy != null && (childViewHierarchy.contains(removedController.screenItemsContainer))){
                navigationController.removeChildViewFromPlaceHolder(i)
            }
        }
    }

    private fun modifyUrlRequestParams(action: Action)
    {
        // A missing or non-JSONArray params_to_drop makes the cast throw; runCatching turns that
        // into a log line, and no parameters are removed.
        kotlin.runCatching {
            val paramsToRemove = action.data["params_to_drop"] as JSONArray
            // Only the first controller whose screen name equals name_of_screen is changed; if
            // none matches, the loop below does nothing.
            val screenData = navigationController.controllers.firstOrNull { it.screenData.name == action.data["name_of_screen"] }
            val paramsToRemoveList = mutableListOf<String>()
            // Entries that are not strings are skipped.
            for (i in 0 until paramsToRemove.length()) {
                (paramsToRemove.opt(i) as? String)?.let { paramsToRemoveList.add(it) }
            }
            // Each name is removed from both the hidden fields and the request params, so ["zip"]
            // drops a hidden field named zip and the zip param.
            paramsToRemoveList.forEach { paramName ->
                screenData?.screenData?.hiddenFields?.removeIf { it.name == paramName }
                screenData?.urlRequest?.params?.remove(paramName)
            }
        }.onFailure {
            Logger.TDLogI(this, "Failed to modify UrlRequestParams")
        }
    }
}
