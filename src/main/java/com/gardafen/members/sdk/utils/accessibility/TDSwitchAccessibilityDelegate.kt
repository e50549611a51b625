/*
 * Presents a TDSwitch as a switch whose description follows its checked state. Its action hint is
 * always the toggle phrase.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.TDSwitch

/**
 * Delegate for [TDSwitch] object.
 */
class TDSwitchAccessibilityDelegate(view: TDSwitch) :
    BaseAccessibilityDelegate<TDSwitch>(
        view,
        defaultStringResource(),
        { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
    ) {

    override fun getLocalizedRoleName(): String? =
        localized("switch")

    override fun getLocalizedRoleActionDescription(): String? =
        localized("Double tap to toggle")

    override fun getLocalizedDescription(): String? =
        if (accessibleView.isChecked) localized("selected") else localized("not selected")
}
