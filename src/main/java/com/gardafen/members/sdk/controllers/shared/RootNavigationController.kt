/*
 * Navigation controller used at the root, which adds nothing and hands its external actions and
 * view group to NavigationController.
 */
package com.gardafen.members.sdk.controllers.shared

import android.view.ViewGroup

import com.gardafen.members.sdk.ui.NavExternalActions

class RootNavigationController(externalActions: NavExternalActions, vg: ViewGroup) : NavigationController(externalActions, vg)
