/*
 * Supplies TalkBack text for a chip: its title, the role "button", and an action hint chosen from
 * which actions the chip has.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.utils.defaultStringResource

class ChipAccessibilityDelegate(view: View,
                                private val chipData: ChipData): BaseAccessibilityDelegate<View>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedTitle(): String? { return chipData.title }

    override fun getLocalizedRoleName(): String? {
        return localized("button")
    }

    override fun getLocalizedRoleActionDescription(): String? {
        // A chip with an action gets a hint that depends on whether it is currently selected; the
        // remove hint applies only when there is no action, and a chip with neither action gets no
        // hint at all.
        val actionDescription = when {
            chipData.action != null -> {
                when (accessibleView.isSelected) {
                    true -> localized("Double tap to change selection.")
                    else -> localized("Double tap to activate.")
                }
            }
            else -> { null }
        }
        return actionDescription ?: when {
            chipData.dismissAction != null -> {
                localized("Double tap to remove.")
            }
            else -> { null }
        }
    }
}
