/*
 * Navigation controller used at the root, which adds nothing and hands the activity of its external
 * actions and its view group to NavigationController.
 */
package com.gardafen.members.sdk.controllers.shared

import android.view.ViewGroup

import com.gardafen.members.sdk.ui.NavExternalActions

internal class RootNavigationController(actions: NavExternalActions, mainLayoutContainer: ViewGroup) :
    NavigationController(actions.activityProvider.mainAct, mainLayoutContainer)
