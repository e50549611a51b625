/*
 * Provides static hooks for adding app version info, environment info and a server-switch button
 * to a BaseViewController at a given position. Every method has an empty body, so calling any of
 * them has no effect.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.controllers.shared.BaseViewController

object AutoTestUtils {

    /**
     * Helper to add app version info.
     *
     * @param vc view controller
     * @param pos position to show the view
     */
    @JvmStatic
    fun addAppVersionView(
        vc: BaseViewController,
        pos: Int,
    ) {
        // do nothing by default
    }

    /**
     * Helper to add environment info.
     *
     * @param vc view controller
     * @param pos position to show the view
     */
    @JvmStatic
    fun addEnvironmentInfoView(
        vc: BaseViewController,
        pos: Int,
    ) {
        // do nothing by default
    }

    /**
     * Helper to add a switch server button or not.
     *
     * @param vc view controller
     * @param pos position to show the button
     */
    @JvmStatic
    fun addSwitchServerButton(
        vc: BaseViewController,
        pos: Int,
    ) {
        // do nothing by default
    }
}
