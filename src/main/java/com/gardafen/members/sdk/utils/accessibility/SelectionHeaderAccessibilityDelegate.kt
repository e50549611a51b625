/*
 * Describes a date selection header, using the fixed title given at construction and a button
 * role.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

class SelectionHeaderAccessibilityDelegate(view: View, private val title: String?) :
    BaseAccessibilityDelegate<View>(view, defaultStringResource(), { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }) {

    override fun getLocalizedDescription(): String? =
        title

    override fun getLocalizedRoleName(): String? =
        localized("button")

    override fun getLocalizedRoleActionDescription(): String? =
        if (!accessibleView.isSelected) localized("Double tap to select a date.") else null
}
