/*
 * Looks up the activity's fixed layout views by id, stores them on MainActivity fields, then wires
 * the error view's click and layout listeners. It must run before code that reads these fields,
 * such as DependencyCreationOperation; any exception is logged and reported as FAILED.
 */
package com.gardafen.members.sdk.startup

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.operations.Operation
import com.gardafen.members.sdk.utils.operations.OperationStatus

class ViewBindingOperation(val mainActivity: MainActivity): Operation() {

  override fun work(): OperationStatus {
    return try {
      mainActivity.activityRoot = mainActivity.findViewById(R.id.gardafen_activity_root)
      mainActivity.mainLayoutContainer = mainActivity.findViewById(R.id.gardafen_main_layout_container)
      mainActivity.overlayContainer = mainActivity.findViewById(R.id.gardafen_auth_overlay)
      mainActivity.blockingScreenPlaceholder = mainActivity.findViewById(R.id.gardafen_blocking_screen_placeholder)
      mainActivity.errorView = mainActivity.findViewById(R.id.gardafen_error_view)
      mainActivity.errorView.setOnClickListener {
        mainActivity.hideError()
      }

      // Fires after each layout in which the error view's bounds change, so refreshErrorView runs
      // on resizes as well as on first layout.
      mainActivity.errorView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        mainActivity.refreshErrorView()
      }

      // Set only during automated testing, giving test tools a fixed string to locate the error
      // view.
      if (ApiInstance.isAutomatedTesting) {
        mainActivity.errorView.contentDescription = mainActivity.getString(R.string.testing_error_view)
      }

      OperationStatus.SUCCESS
    } catch (e: Exception) {
      Logger.TDLogE(this,"Failed to load initial views, error: ${e.message}")
      OperationStatus.FAILED
    }
  }
}
