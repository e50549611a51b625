/*
 * Builds TalkBack text for one checkbox or radio option: a label carrying its checked state and,
 * for multi-option fields, its position, plus a role name chosen by mode and an action hint chosen
 * by enabled state. Every value is recomputed on each call, so it follows the view's current
 * checked and enabled state.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.views.CheckBoxFieldButton

class CheckBoxFieldButtonAccessibilityDelegate(
    view: CheckBoxFieldButton,
    private val mode: CheckBoxFieldButton.Mode,
    private val fieldOption: FieldOption,
    private val optionPosition: Int
): BaseAccessibilityDelegate<CheckBoxFieldButton>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedTitle(): String? {
        // A non-empty accessibilityLabel is used as given; otherwise text, description and a "%@"
        // placeholder are joined with commas, dropping empty parts, so text "Email" with an empty
        // description gives "Email, %@".
        val accessibilityLabel = fieldOption.accessibilityLabel?.takeUnless { it.isEmpty() }
                                                                 ?: listOf(fieldOption.text, fieldOption.description, "%@").filter { it.isNotEmpty() }.joinToString(separator = ", ")
        val state = stateText

        val position = positionText
        val text = position?.run { "$state, $position" } ?: state

        // The placeholder becomes the state plus optional position, e.g. "Email, Checked., 2 of
        // 3"; a label without "%@" gets no state.
        return accessibilityLabel.replace("%@", text)
    }

    override fun getLocalizedRoleName(): String? {
        return when (mode) {
            CheckBoxFieldButton.Mode.MODE_CHECKBOX -> "checkbox"
            CheckBoxFieldButton.Mode.MODE_RADIOBUTTON -> "radio button"
        }.run { localized(this) }
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return accessibleView.isEnabled.let { enabled ->
            localized(
                if (enabled) "Double tap to activate."
                else "Not active."
            )
        }
    }

    private val stateText: String
        get() { return (if (accessibleView.isChecked) "Checked." else "Not checked.").localizedOrEmpty() }

    private val positionText: String?
        get() {
            // Null when the field or its options are missing or there is only one option, so a
            // single choice gets no position.
            val options = fieldOption.field?.options.run {
                when (this?.size) {
                    null -> null
                    else -> this?.takeIf { it.size > 1 }
                } }
            return options?.run { localized("%s of %s", optionPosition, size) }
        }
}
