/*
 * Builds what accessibility services announce for a container view, and the choice depends on
 * whether the container's field has a non-blank accessibilityLabel. With a label, that label is
 * the title, the role name and action hint come from the parent delegate, and there is no
 * description. Without a label, there is no title and the role is a localized container name. The
 * description is then read from the inner fields of the first layout, and a hint to swipe into the
 * inner views is added.
 */
package com.gardafen.members.sdk.ui

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

internal class ContainerAccessibilityDelegate(
    view: View,
    field: Field?,
    nestedLabel: FormTextLabelTextView?,
    private val container: Container)
    : ActionableLabelAccessibilityDelegate(view, field, nestedLabel) {

    /**
     * This is recomputed on every call, so each override sees the field's current label.
     */
    private val hasAccessibilityLabel
        get() = !container.field.accessibilityLabel.isNullOrBlank()

    override fun getLocalizedTitle() =
            if (hasAccessibilityLabel) {
                container.field.accessibilityLabel
            } else {
                null
            }

    override fun getLocalizedRoleName() =
        if (hasAccessibilityLabel) {
            super.getLocalizedRoleName()
        } else {
            ". ${localized("Container")}"
        }

    override fun getLocalizedDescription(): String? {
        val fieldLayouts = container.field.fieldLayouts
        val layoutsSize = fieldLayouts?.size ?: 0
        return if (!hasAccessibilityLabel && layoutsSize > 0) {
            // Example: inner fields titled "Name" and untitled with text "Bob" give "Name. Bob".
            // If the view is disabled, the localized "Disabled" is appended.
            fieldLayouts?.get(0)?.containerFields?.joinToString(separator = ". ") { field ->
                if (!field.title.isNullOrBlank()) {
                    field.title
                } else if (field.params?.contains("TDFieldOptionSkipText") == true) {
                    ""
                } else {
                    field.text
                }
            } + (if (!accessibleView.isEnabled) { localized("Disabled") } else { "" })
        } else {
            null
        }
    }

    override fun getLocalizedActionDescription(): String? {
        val describeHowToSelect = (container.field?.params?.contains(
            "TDFieldOptionFocusForWrapperOnly"
        ) == true) || hasAccessibilityLabel

        // The swipe hint is used only when the inner views can be entered. A disabled view gets
        // the hint without the parent's action text.
        return if (!describeHowToSelect) {
            localized(
                "%s. %s", "Swipe right to navigate inner views", if (accessibleView.isEnabled) {
                    super.getLocalizedActionDescription() ?: ""
                } else {
                    ""
                }
            )
        } else {
            super.getLocalizedActionDescription()
        }

    }
}
