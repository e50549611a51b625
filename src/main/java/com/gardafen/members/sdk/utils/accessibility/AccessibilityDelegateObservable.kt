/*
 * Keeps two listener lists, one for initialized accessibility events and one for node info, and
 * provides default methods to add listeners and to notify them. The implementer owns and supplies
 * the mutable lists. Each notify call runs that list's listeners in the order they were added,
 * with the host view as receiver. Adding the same listener twice makes it run twice.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal interface AccessibilityDelegateObservable {

    val onInitializeAccessibilityEventListeners: MutableList<View.(AccessibilityEvent) -> Unit>

    val onInitializeAccessibilityNodeInfoListeners: MutableList<View.(AccessibilityNodeInfoCompat) -> Unit>

    fun addOnInitializeAccessibilityEventListener(listener: View.(AccessibilityEvent) -> Unit) {
        onInitializeAccessibilityEventListeners.add(listener)
    }

    fun addOnInitializeAccessibilityNodeInfoListener(listener: View.(AccessibilityNodeInfoCompat) -> Unit) {
        onInitializeAccessibilityNodeInfoListeners.add(listener)
    }

    fun notifyInitializeAccessibilityEventListeners(host: View, event: AccessibilityEvent) {
        onInitializeAccessibilityEventListeners.forEach { listener ->
            listener.invoke(host, event)
        }
    }

    fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        onInitializeAccessibilityNodeInfoListeners.forEach { listener ->
            listener.invoke(host, info)
        }
    }
}
