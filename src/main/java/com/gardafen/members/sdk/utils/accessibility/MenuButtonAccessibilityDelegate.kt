/*
 * Describes a menu button to TalkBack, mixing in unread-message text taken from a separate
 * indicator view and treating a visible left bar as the selected state.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.MenuButton
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class MenuButtonAccessibilityDelegate(view: MenuButton,
                                      field: Field,
                                      private val newMessageIndicator: FormTextLabelTextView?,
                                      private val leftBar: View): FieldAccessibilityDelegate<MenuButton>(view, field) {

    private val unreadMessage: String
        get() { return newMessageIndicator?.contentDescription?.toString() ?: return "" }

    override fun getLocalizedTitle(): String? {
        return field?.run {
            when (accessibilityLabel.isNullOrEmpty()) {
                true -> { title }
                else -> { accessibilityLabel.run { this ?: "" } }
            }
        }
    }

    override fun getLocalizedRoleName(): String? {
        return localized("button")
    }

    override fun getLocalizedActionDescription(): String? {
        // A visible left bar yields "Selected. <unread> Double tap to return."; any other
        // visibility yields "<unread> Double tap to activate.".
        return when (leftBar.visibility) {
            View.VISIBLE -> {
                localized("Selected.") + " $unreadMessage " + localized("Double tap to return.")
            }
            else -> {
                "$unreadMessage " + localized("Double tap to activate.")
            }
        }
    }
}
