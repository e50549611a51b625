/*
 * Shows and dismisses alerts. showAlertView takes an optional title, super title, message and
 * cancel label, Field items to use as extra buttons, a HUD flag and a cancel action.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field

interface IAlertViewActions {
    fun showAlertView(title: String? = null,
                      superTitle: String? = null,
                      message: String? = null,
                      cancelButtonTitle: String? = null,
                      otherButtons: MutableList<Field>,
                      isHUD: Boolean = false,
                      cancelAction: ActivityBase.AlertViewAction? = null)
    fun dismissAlertView(animateUp: Boolean)
    fun dismissDialog()
}
