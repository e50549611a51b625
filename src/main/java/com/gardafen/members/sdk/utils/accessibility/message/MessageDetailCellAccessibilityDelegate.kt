/*
 * Builds the spoken text for a message detail cell from its row data and its current collapsed
 * flag. Every override reads that flag when it is called, so the state word, role and hint follow
 * each expand or collapse. While collapsed, the cell handles accessibility events itself and is
 * reported as a button.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import android.widget.Button

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView

internal class MessageDetailCellAccessibilityDelegate(accessibleView: MessageDetailGenericCellView,
                                             private val rowData: TableRowData) : BaseAccessibilityDelegate<MessageDetailGenericCellView>(accessibleView) {

    /**
     * True only while collapsed, so an expanded cell does not handle these events.
     */
    override fun MessageDetailGenericCellView.getShouldHandleAccessibilityEvents(): Boolean =
        collapsed

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View,
                                                                info: AccessibilityNodeInfoCompat) {
        // Base listeners run first, so the Button class name set below is the one that remains.
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        if (this.accessibleView.collapsed)
            info.className = Button::class.qualifiedName
    }

    override fun getTitlePrefix(): String? =
        if (this.accessibleView.collapsed) "Collapsed" else "Expanded"
    /**
     * Joins the name and sub label with a period, for example "Name. Sub".
     */
    override fun getLocalizedDescription(): String? =
        "${rowData.nameLabel}. ${rowData.subLabel}"

    override fun getLocalizedActionDescription(): String? {
            // Example: an expanded cell with a non-blank subLabelLower gives "collapse. Swipe
            // right for details".
            var text = if (this.accessibleView.collapsed) "expand" else "collapse"
            if (!this.accessibleView.collapsed && this.rowData.subLabelLower.isBlank().not())
                text += ". Swipe right for details"

            // A blank localized result becomes null.
            return localized("Double tap to  $text").takeUnless { it.isNullOrBlank() }
        }
    override fun getTitleSuffix(): String? = "row"
}
