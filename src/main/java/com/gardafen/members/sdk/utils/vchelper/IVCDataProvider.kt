/*
 * Exposes one screen's navigation stack, hosting controller, activities, screen data, input views
 * and request and response state through a single interface, so helpers can read and replace that
 * state without holding the controller itself.
 */
package com.gardafen.members.sdk.utils.vchelper

import android.view.View

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Screen

import java.util.HashMap
import java.util.LinkedHashMap

interface IVCDataProvider {

    val navigationController: NavigationController

    val baseController: BaseViewController

    val activity: ActivityBase?

    val screen: Screen

    val mainAct: MainActivity

    /**
     * Input views keyed by string, kept in insertion order.
     */
    val fields: LinkedHashMap<String, View>

    var urlRequest: URLRequest?

    var urlResponse: URLResponse?

    val selectedData: HashMap<String, Any?>
}
