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

    override val localizedDescription: String?
        get() = title

    override val localizedRoleName: String?
        get() = localized("button")

    override val localizedRoleActionDescription: String?
        get() = if (!accessibleView.isSelected) localized("Double tap to select a date.") else null
}
