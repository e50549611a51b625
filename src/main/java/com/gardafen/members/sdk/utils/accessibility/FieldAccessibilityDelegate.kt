/*
 * Adjusts the accessibility node info for a view backed by an optional Field, so that an
 * actionable field is announced as a button and a field whose params include the option-heading
 * marker is announced as a heading.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.gardafen.members.sdk.data.Field

open class FieldAccessibilityDelegate<V : View>(
    accessibleView: V,
    protected val field: Field?,
    protected val isActionable: () -> Boolean = { false }
) : BaseAccessibilityDelegate<V>(accessibleView) {
    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        field?.let {
            // Any one of these is enough for the button role; isActionable defaults to false, so
            // with no action or click listener the class name is left as set before.
            if (it.action != null || it.clickActionListener != null || isActionable()) {
                info.className = Button::class.qualifiedName
            }
            if (it.params?.contains("TDFieldOptionHeading") == true) {
                info.isHeading = true
            }
        }
    }
}
