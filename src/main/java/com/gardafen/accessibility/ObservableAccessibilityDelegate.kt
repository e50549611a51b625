/*
 * Connects AccessibilityDelegateCompat to the observer lists. Each overridden callback first lets
 * the platform delegate fill in its defaults, then notifies the registered listeners, so listeners
 * see and may change an event or node info that is already set up. Both lists start empty and
 * belong to this instance.
 */
package com.gardafen.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

open class ObservableAccessibilityDelegate :
    AccessibilityDelegateCompat(), AccessibilityDelegateObservable {

    override val onInitializeAccessibilityEventListeners:
        MutableList<(host: View, event: AccessibilityEvent) -> Unit> = mutableListOf()
    override val onInitializeAccessibilityNodeInfoListeners:
        MutableList<(host: View, info: AccessibilityNodeInfoCompat) -> Unit> = mutableListOf()

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // Calling super first means listener edits are applied on top of the default values rather
        // than being overwritten by them.
        super.onInitializeAccessibilityEvent(host, event)
        notifyInitializeAccessibilityEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }
}
