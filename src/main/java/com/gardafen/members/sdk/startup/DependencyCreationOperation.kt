/*
 * Builds the activity's long-lived helpers in one startup step and stores them on MainActivity
 * fields, plus the shared ApiInstance downloader and PaletteManager. Steps run top to bottom, and
 * later ones read fields set earlier, such as mainLayoutContainer, which ViewBindingOperation
 * assigns, so that operation must finish first. Any exception ends the step with FAILED, and
 * fields assigned before it stay set.
 */
package com.gardafen.members.sdk.startup

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout

import androidx.lifecycle.lifecycleScope

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.AuthOverlay
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.RootNavigationController
import com.gardafen.members.sdk.ui.NavExternalActions
import com.gardafen.members.sdk.utils.BackgroundDownloader
import com.gardafen.members.sdk.utils.DeepLinkUtils
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.MCIndicatorsHelper
import com.gardafen.members.sdk.utils.dialogs.DialogManager
import com.gardafen.members.sdk.utils.operations.Operation
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.palette.PaletteManager
import com.gardafen.members.sdk.utils.palette.cacheable.DbPaletteDataSource

import org.json.JSONObject

class DependencyCreationOperation(val mainActivity: MainActivity): Operation() {

  /**
   * Returns SUCCESS only if every construction below completes; the first thrown exception skips
   * the remaining steps.
   */
  override fun work(): OperationStatus {
    try {
      val applicationContext = mainActivity.applicationContext
      // The activity's task functions are captured now and run as suspend functions by the initializer
      mainActivity.appInitializer = AppInitializer(
        applicationContext,
        mainActivity.lifecycleScope,
        mainActivity.uIStartUpTasks,
        mainActivity.onResumeUITasks
      )

      // Kept on the shared ApiInstance rather than on the activity, so any code reaching
      // ApiInstance uses this downloader.
      ApiInstance.backgroundDownloader = BackgroundDownloader(mainActivity)

      // If getSystemService returns null, the cast to a non-null type throws, and the catch turns
      // that into FAILED.
      mainActivity.notificationManager = mainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      mainActivity.alarmManager = mainActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

      // MainActivity fills every action role itself; the container must already be bound by
      // ViewBindingOperation.
      mainActivity.navigationController = RootNavigationController(
        actions = NavExternalActions(
          navErrorViewActions = mainActivity,
          navActivityActions = mainActivity,
          navKeyboardActions = mainActivity,
          navAlertViewActions = mainActivity,
          navAccessibilityActions = mainActivity,
          navAuthPromptActions = mainActivity,
          navVideoRoomActions = mainActivity,
          navActivityProvider = mainActivity
        ),
        mainLayoutContainer = mainActivity.mainLayoutContainer
      )

      mainActivity.authOverlay = AuthOverlay(mainActivity)
      mainActivity.locationHandler = LocationHandler(mainActivity)
      mainActivity.mcIndicatorsHelper = MCIndicatorsHelper(mainActivity)

      PaletteManager.init(
        dbDataSource = DbPaletteDataSource(ApiInstance.data)
      )

      // dialog_parent is looked up here rather than in ViewBindingOperation, and dialogs get both
      // it and the main container.
      mainActivity.dialogManager = DialogManager(
        mainActivity.findViewById<FrameLayout>(R.id.dialog_parent),
        mainActivity.mainLayoutContainer
      )

      // Each member reads activity state when called rather than copying it now, so it reflects
      // the current home screen and auth overlay; the auth check needs navigationController, which
      // is assigned above.
      mainActivity.deepLinkController =
        object : DeepLinkUtils.DeepLinkController {
          override val homeScreenName: String
            get() = mainActivity.homeScreenName

          override fun isTopViewControllerAuthScreen(): Boolean {
            return mainActivity.navigationController.isAuthOverlay
          }

          override val isAuthScreenShowing: Boolean
            get() = mainActivity.isAuthOverlayShowing()

          override fun onHandleReceivedAction(
            actionType: String,
            actionParams: JSONObject,
            isFromPush: Boolean,
          ) {
            mainActivity.handleReceivedAction(actionType, actionParams, isFromPush)
          }
        }
    } catch (e: Exception) {
      // Only the exception message is logged, not its stack trace.
      Logger.TDLogE(this,"Failed to create startup dependencies, error: ${e.message}")
      return OperationStatus.FAILED
    }

    return OperationStatus.SUCCESS
  }
}
