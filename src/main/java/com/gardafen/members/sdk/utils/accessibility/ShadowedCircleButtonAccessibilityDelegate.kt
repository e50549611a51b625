/*
 * Gives a ShadowedCircleButton a spoken title, description and activation hint, all translated
 * through the injected StringResource. Title and description can be replaced after creation, and
 * each replacement triggers an announcement. createAndSet builds the delegate and installs it on
 * the view in one step. get later retrieves that delegate from the view.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.internal.ShadowedCircleButton
import com.gardafen.members.sdk.internal.StringResource
import kotlin.properties.Delegates

internal class ShadowedCircleButtonAccessibilityDelegate(
    view: ShadowedCircleButton,
    initialTitle: String?,
    initialDescription: String?,
    private val stringResource: StringResource
) : BaseAccessibilityDelegate<ShadowedCircleButton>(view) {
    /**
     * Every assignment, even to the same value, calls announceForAccessibility.
     */
    var unlocalizedTitle by Delegates.observable(initialTitle) { _, _, _ ->
        announceForAccessibility()
    }
    var unlocalizedDescription by Delegates.observable(initialDescription) { _, _, _ ->
        announceForAccessibility()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        // Reporting the Button class makes accessibility services describe the view as a button.
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedTitle(): String? {
        return unlocalizedTitle?.let {
            localized(it)
        }
    }

    override fun getLocalizedDescription(): String? {
        return unlocalizedDescription?.let {
            localized(it)
        }
    }

    override fun getLocalizedActionDescription(): String? =
        localized("Double tap to activate")

    /**
     * The vararg values are ignored, and the key is passed to stringResource.getString
     * unformatted.
     */
    override fun localized(string: String, vararg values: Any): String =
        stringResource.getString(string)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createAndSet(
            view: ShadowedCircleButton,
            stringResource: StringResource,
            initialTitle: String? = null,
            initialDescription: String? = null,
        ) =
            ShadowedCircleButtonAccessibilityDelegate(
                view,
                initialTitle,
                initialDescription,
                stringResource
            ).apply {
                // Installing the delegate here means callers never need to set it on the view
                // separately.
                ViewCompat.setAccessibilityDelegate(view, this)
            }

        // The safe cast returns null when the view has no delegate or holds a different delegate
        // type.
        @JvmStatic
        fun get(view: ShadowedCircleButton) =
            ViewCompat.getAccessibilityDelegate(view) as? ShadowedCircleButtonAccessibilityDelegate
    }
}
