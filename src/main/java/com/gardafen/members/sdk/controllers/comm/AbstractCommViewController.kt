/*
 * Parses the screen's JSON into data of type T during setup and queues a video permission request.
 * On every start and resume it checks whether video permission is granted and tells the permission
 * consumers the result. When VIDEO is denied, onPermissionDenied stores an action instead of
 * acting at once; the next start or resume runs it, which pops the screen and shows an error.
 * dispose runs on pop transition, stop and activity destroy; it clears that action and cancels work in the
 * shared coroutine scope. Subclasses provide the parsing and decide whether a denial is passed on.
 */
package com.gardafen.members.sdk.controllers.comm

import com.gardafen.localization.StringResource
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.PermissionsViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.Constants
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ServiceRequest
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.extensions.screenData
import com.gardafen.permission.PermissionConsumer
import com.gardafen.permission.PermissionType
import com.gardafen.videocallui.internal.GenericDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal abstract class AbstractCommViewController<T> : PermissionsViewController(), PermissionConsumer {

	/**
	 * Used for handling some permission stuff only and some UI related delays.
	 */
	private val controllerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

	protected val stringResource: StringResource = defaultStringResource()

	protected var data: T? = null

	/**
	 * Set when the video permission is denied: instead of showing an empty screen,
	 * the current screen is closed and an error message is shown.
	 */
	protected var permissionDeniedAction: (() -> Unit)? = null
	protected var exitDialog: GenericDialog? = null

	/**
	 * When false, a missing video permission is not reported to consumers, so no close action is
	 * scheduled.
	 */
	protected abstract val shouldInvokeOnDenied: Boolean

	abstract fun onScreenDataParse(dataJsonObject: JSONObject): T?

	override fun setupScreenWithData(screen: Screen?) {
		// A null screen, missing screen data or a null parse result all end in this exception, and
		// nothing below runs.
		val data = screen?.let { it.screenData }
			?.let(::onScreenDataParse)
			?: throw Exception("Unable to parse data.")
		// Stored before the permission request is queued, so a granted callback can already read
		// it.
		this.data = data
		super.setupScreenWithData(screen)
		requests.add(ServiceRequest.PERMISSIONS_VIDEO)
		performRequests()
	}

	override fun onStart(activityType: ScreenActivityType, metaData: java.util.HashMap<ScreenTransitionDataKey, Any>?) {
		super.onStart(activityType, metaData)
		// The check runs first because a denial reported during it can set permissionDeniedAction,
		// which is then invoked right away.
		checkVideoPermissions()
		permissionDeniedAction?.invoke()
	}

	override fun onStartPopTransition() {
		super.onStartPopTransition()
		dispose()
	}

	override fun onStop() {
		super.onStop()
		dispose()
	}

	override fun onActivityResumed() {
		super.onActivityResumed()
		checkVideoPermissions()
		permissionDeniedAction?.invoke()
	}

	override fun onActivityDestroyed() {
		super.onActivityDestroyed()
		dispose()
	}

	override fun onPermissionDenied(permissionType: PermissionType) {
		if (permissionType == PermissionType.VIDEO) {
			// Only stored here; it runs from onStart or onActivityResumed, and a dispose during
			// the 500 ms delay cancels both the pop and the error.
			permissionDeniedAction = {
				controllerScope.launch {
					delay(500L)
					mainAct.navigationController.popScreen(true, false, null)
					mainAct.showError(mainAct.getString(R.string.permission_denied_error_text).localizedOrEmpty())
				}
			}
		}
	}

	override fun onSizeChanged(width: Int, height: Int) {
		super.onSizeChanged(width, height)
		exitDialog?.onSizeChanged()
	}

	override fun onBackPressedHandle(): Boolean {
		// Back button is processed in backNavigationAllowed() method.
		return true
	}

	protected open fun dispose() {
		permissionDeniedAction = null
		// Cancelling the context's children stops pending work, while controllerScope stays
		// usable for coroutines launched after a later start or resume.
		controllerScope.coroutineContext.cancelChildren()
	}

	private fun checkVideoPermissions() {
		// The granted result is always sent, while shouldInvokeOnDenied gates only the denied one.
		if (Misc.arePermissionsGranted(mainAct, Constants.VIDEO_PERMISSIONS)) {
			permissionConsumers.forEach { it.onPermissionGranted(PermissionType.VIDEO) }
		} else {
			if (shouldInvokeOnDenied) {
				permissionConsumers.forEach { it.onPermissionDenied(PermissionType.VIDEO) }
			}
		}
	}
}
