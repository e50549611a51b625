/*
 * Describes a floating action button to TalkBack using only the field's accessibility label, with
 * a fixed activate hint.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.FloatingActionButton

class FloatingActionButtonAccessibilityDelegate(view: FloatingActionButton,
                                                private val field: Field): BaseAccessibilityDelegate<FloatingActionButton>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedTitle(): String? { return field.accessibilityLabel }

    override fun getLocalizedRoleName(): String? {
        // With no label the title is null or empty, so the longer role name "Floating action
        // button" is the only thing identifying the control; a labelled button is just "button".
        return when (field.accessibilityLabel.isNullOrEmpty()) {
            true -> { localized("Floating action button") }
            else -> { localized("button") }
        }
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return localized("Double tap to activate.")
    }
}
