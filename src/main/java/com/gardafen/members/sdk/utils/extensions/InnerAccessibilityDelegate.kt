/*
 * The accessibility delegate that onAccessibilityDelegateEvent sets on a view. It keeps the
 * view's former delegate, if any, doing its work first, then runs the listeners added to it.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.utils.accessibility.AccessibilityDelegateObservable

/**
 * When nestedDelegate is non-null it takes the place of the base class's default handling instead
 * of running beside it, so listeners see what that delegate left.
 */
internal class InnerAccessibilityDelegate(
    private val nestedDelegate: AccessibilityDelegateCompat?,
    onInitializeAccessibilityEvent: ((View, AccessibilityEvent) -> Unit)?,
    onInitializeAccessibilityNodeInfo: ((View, AccessibilityNodeInfoCompat) -> Unit)?
) : AccessibilityDelegateCompat(), AccessibilityDelegateObservable {

    /**
     * Starts with the constructor's event callback when one is given, otherwise empty; the
     * node-info list below starts the same way.
     */
    override val onInitializeAccessibilityEventListeners =
        mutableListOf<View.(AccessibilityEvent) -> Unit>().apply { onInitializeAccessibilityEvent?.let { add(it) } }

    override val onInitializeAccessibilityNodeInfoListeners =
        mutableListOf<View.(AccessibilityNodeInfoCompat) -> Unit>().apply { onInitializeAccessibilityNodeInfo?.let { add(it) } }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (nestedDelegate != null) {
            nestedDelegate.onInitializeAccessibilityEvent(host, event)
        } else {
            super.onInitializeAccessibilityEvent(host, event)
        }
        // Listeners run last, after the nested or default handling, so whatever they set on the
        // event overrides it.
        notifyInitializeAccessibilityEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        if (nestedDelegate != null) {
            nestedDelegate.onInitializeAccessibilityNodeInfo(host, info)
        } else {
            super.onInitializeAccessibilityNodeInfo(host, info)
        }
        // Same order as for events: a heading flag or label a listener sets here is not
        // overwritten by the nested delegate.
        notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }
}
