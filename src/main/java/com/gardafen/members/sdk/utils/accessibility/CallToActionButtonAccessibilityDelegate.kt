/*
 * Makes a call-to-action button speak as a button built from its label. Events and node info are
 * reported for the button view, but the event text comes from the label. Announcements on
 * accessibility focus are skipped while the button is disabled. The title combines an optional
 * call or fax prefix with the field title or the label text.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.CallToActionButton

internal class CallToActionButtonAccessibilityDelegate(
    view: CallToActionButton,
    field: Field?,
    private val label: TextView
) : FieldAccessibilityDelegate<CallToActionButton>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * When the button is disabled this returns false, so the base class sends the default event
     * instead of the custom announcement.
     */
    override fun CallToActionButton.getShouldHandleAccessibilityEvents(): Boolean = this.isEnabled

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // The class name is set after the listeners run, so it overrides any value they set, and
        // services announce the view as a Button.
        info.className = Button::class.qualifiedName
    }

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        // Event text is filled from the label only, and false is returned.
        onPopulateAccessibilityEvent(host, event)
        return false
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        label.onPopulateAccessibilityEvent(event)
    }

    override fun getLocalizedActionDescription(): String? {
        return localized("Double tap to activate")
    }

    override fun getTitleSuffix(): String = "button"

    override fun getTitlePrefix(): String? {
        fun localizedTitlePrefix(): String? {
            return field?.params?.run {
                when {
                    contains("TDFieldOptionButtonCall") -> localized("Call number")
                    contains("TDFieldOptionButtonFax") -> localized("Fax number")
                    else -> ""
                }
            }
        }
        val text = (field?.title?.takeUnless { it.isBlank() } ?: label.text?.toString())
        // Params containing TDFieldOptionButtonCall and the title "Main office" give "Call number
        // \n Main office", to which the base class adds ", button". Null params or params with
        // neither option give " \n Main office".
        return text?.takeUnless { it.isBlank() }?.let { "${localizedTitlePrefix() ?: ""} \n $it" }
    }
}
