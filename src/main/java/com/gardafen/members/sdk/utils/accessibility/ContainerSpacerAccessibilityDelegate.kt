/*
 * Describes a container spacer to TalkBack from its optional field, using the field's
 * accessibility label or title; every value is null when there is no field.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.accessibilityLabelOrTitle

class ContainerSpacerAccessibilityDelegate(view: View, field: Field?): FieldAccessibilityDelegate<View>(view, field) {

    override fun getLocalizedTitle(): String? {
        return field?.run { accessibilityLabelOrTitle }
    }

    override fun getLocalizedRoleName(): String? {
        return field?.run { when (action != null || clickActionListener != null) {
                              true -> { localized("button") }
                              else -> { null }
        } }
    }

    override fun getLocalizedActionDescription(): String? {
        // The button role needs an action or a click listener; the activate hint additionally
        // needs the view to be unselected.
        return field?.run { when ((action != null || clickActionListener != null) && !accessibleView.isSelected) {
                              true -> { localized("Double tap to activate") }
                              else -> { null }
        } }
    }
}
