/*
 * Describes a TextView to accessibility services based on whether it currently has click
 * listeners. A clickable view reads its own text with a "button" suffix and a "Double tap to
 * activate." hint, while other views return null for all three parts. The isActionable callback
 * independently decides whether the node is reported with the Button class name.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.utils.extensions.localized

open class TDTextAccessibilityDelegate @JvmOverloads constructor(
    view: TextView,
    private val isActionable: () -> Boolean = { false }
) : BaseAccessibilityDelegate<TextView>(view) {

    companion object {
        const val COLLAPSIBLE_LINK_TAG = "collapsible_link"
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        // isActionable is evaluated on every node initialization, so its answer can change over
        // time.
        if (isActionable()) {
            info.className = Button::class.qualifiedName
        }
    }

    override fun getTitlePrefix(): String? {
        // hasOnClickListeners is checked on each call, so listeners added or removed later are
        // reflected.
        val isClickable = accessibleView.hasOnClickListeners()

        return if (isClickable) {
            accessibleView.text?.toString()
        } else {
            null
        }
    }

    override fun getTitleSuffix(): String? {
        val isClickable = accessibleView.hasOnClickListeners()

        return if (isClickable) {
            "button"
        } else {
            null
        }
    }

    override fun getLocalizedActionDescription(): String? {
        val isClickable = accessibleView.hasOnClickListeners()

        return if (isClickable) {
            "Double tap to activate.".localized()
        } else {
            null
        }
    }
}
