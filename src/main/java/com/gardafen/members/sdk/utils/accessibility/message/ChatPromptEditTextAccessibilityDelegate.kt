/*
 * Describes the chat prompt text box. Its title comes from the hint and its description from the
 * typed text, and each is null when empty.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import android.widget.EditText
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

/**
 * Delegate for [EditText] object.
 */
class ChatPromptEditTextAccessibilityDelegate(view: EditText) :
    BaseAccessibilityDelegate<EditText>(
        view,
        defaultStringResource(),
        { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
    ) {

    override fun getLocalizedTitle(): String? =
        accessibleView.hint.toString().let {
            // An empty hint maps to null rather than to an empty title.
            if (it.isNotEmpty()) it
            else null
        }

    override fun getLocalizedDescription(): String? =
        accessibleView.text.toString().let {
            if (it.isNotEmpty()) it
            else null
        }

    override fun getLocalizedRoleName(): String? =
        localized("edit text")

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        // These fields are cleared before the call to super, so anything the base listeners set on
        // them afterwards is kept rather than erased.
        info.text = null
        info.hintText = null
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }
}
