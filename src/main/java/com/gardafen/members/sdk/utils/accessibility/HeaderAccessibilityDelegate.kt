package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Marks the given view as a heading, so screen readers announce it as one and can jump to it.
 */
class HeaderAccessibilityDelegate(private val headerView: View) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        if (host == headerView) {
            info.isHeading = true
        }
    }
}
