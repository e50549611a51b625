/*
 * Shared base for form cell delegates. Each subclass supplies clazz, which becomes the class name
 * reported to accessibility services. The label's current text becomes the title prefix, and every
 * cell gets the same localized tap hint unless a subclass overrides it.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.views.FormCellBase
import kotlin.reflect.KClass
import com.gardafen.members.sdk.utils.extensions.localized

internal abstract class FormCellBaseAccessibilityDelegate<V : FormCellBase>(
    view: V,
    private val label: TextView
) : BaseAccessibilityDelegate<V>(view) {
    protected abstract val clazz: KClass<*>

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        info.className = clazz.qualifiedName
    }

    override fun getTitlePrefix(): String? {
        // The text is read on each query, so label changes appear without replacing the delegate.
        // A null text gives a null prefix.
        return label.text?.toString()
    }

    override fun getLocalizedActionDescription(): String? {
        return "Double tap to activate.".localized()
    }
}
