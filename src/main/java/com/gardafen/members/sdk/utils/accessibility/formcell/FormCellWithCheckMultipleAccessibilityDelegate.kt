/*
 * Checkbox cell delegate that appends a swipe hint to the inherited tap hint. When both strings
 * localize unchanged, this gives "Double tap to activate. Swipe right for details."
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple
import com.gardafen.members.sdk.utils.extensions.localized

internal class FormCellWithCheckMultipleAccessibilityDelegate(
    view: FormCellWithCheckMultiple,
    label: TextView,
    checkButton: View
) : FormCellWithCheckAccessibilityDelegate(view, label, checkButton) {
    override fun getLocalizedActionDescription(): String? {
        return super.getLocalizedActionDescription() + " " + "Swipe right for details.".localized()
    }
}
