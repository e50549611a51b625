/*
 * Provides a small observer mechanism for accessibility callbacks. Implementers supply two mutable
 * listener lists, the add methods append to them, and the notify methods call every listener with
 * the same host and event or node info. Nothing removes or deduplicates entries, so a lambda added
 * twice runs twice.
 */
package com.gardafen.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

interface AccessibilityDelegateObservable {
    val onInitializeAccessibilityEventListeners: MutableList<
        (host: View, event: AccessibilityEvent) -> Unit
    >
    val onInitializeAccessibilityNodeInfoListeners: MutableList<
        (host: View, info: AccessibilityNodeInfoCompat) -> Unit
    >

    fun addOnInitializeAccessibilityEventListener(
        listener: (host: View, event: AccessibilityEvent) -> Unit
    ) {
        onInitializeAccessibilityEventListeners.add(listener)
    }

    fun addOnInitializeAccessibilityNodeInfoListener(
        listener: (host: View, info: AccessibilityNodeInfoCompat) -> Unit
    ) {
        onInitializeAccessibilityNodeInfoListeners.add(listener)
    }

    /**
     * Listeners run in the order they were added, so a later listener sees any changes an earlier
     * one made to the shared event.
     */
    fun notifyInitializeAccessibilityEventListeners(host: View, event: AccessibilityEvent) {
        onInitializeAccessibilityEventListeners.forEach { it(host, event) }
    }

    fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        onInitializeAccessibilityNodeInfoListeners.forEach { it(host, info) }
    }
}
