/*
 * Supplies TalkBack text for a single calendar day cell, built from the cell's current selected
 * and selectable flags plus a date string already formatted by the caller. The delegate is active
 * only while TalkBack is on and automated testing is off, as set by the lambda passed to the base
 * class.
 */
package com.gardafen.members.sdk.utils.accessibility

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import android.view.View
import com.squareup.timessquare.CalendarCellView
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

class CalendarCellViewAccessibilityDelegate(private val cellView: CalendarCellView, private val formattedDate: String): BaseAccessibilityDelegate<CalendarCellView>(
    cellView,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedTitle(): String? {
        return when (cellView.isSelected) {
            true -> localized("Selected.")
            else -> null
        }
    }

    override fun getLocalizedDescription(): String? {
        return formattedDate
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return buildString {
            if (cellView.isSelectable && cellView.isSelected == false) { append("Double tap to select. ") }
            append("Swipe right to continue")
        }
    }

    override fun onHandleInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onHandleInitializeAccessibilityNodeInfo(host, info)

        // Clears the node's selected flag after the base setup, so selection reaches the user only
        // through the "Selected." title.
        info.isSelected = false
    }
}
