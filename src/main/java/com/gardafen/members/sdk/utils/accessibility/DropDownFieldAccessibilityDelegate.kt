/*
 * Describes a full-width dropdown to TalkBack, with the field's label in a "Dropdown" prefix, the
 * field text as a suffix and the chosen value as the description.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.accessibilityLabelOrTitle
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.PulseFullWidthSpinner

class DropDownFieldAccessibilityDelegate(dropDown: PulseFullWidthSpinner,
                                         private val field: Field,
                                         private val selectedValue: () -> String): BaseAccessibilityDelegate<PulseFullWidthSpinner>(
    dropDown,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedDescription(): String? {
        // The value comes from a lambda called on each request, so it tracks the current selection
        // rather than the value at construction.
        return localized("Value %s", selectedValue())
    }

    override fun getTitlePrefix(): String? {
        return localized("Dropdown %s", field.accessibilityLabelOrTitle ?: "")
    }

    override fun getTitleSuffix(): String? {
        return field.text
    }
}
