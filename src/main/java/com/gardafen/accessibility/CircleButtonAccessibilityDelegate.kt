/*
 * Describes a round view to accessibility services as a button, with a title and optional
 * description taken from mutable unlocalized strings. The factories build the delegate and install
 * it on the view, and get reads it back. Reassigning the title or description immediately
 * announces the new full text. Node info gets the Button class name after the listeners run, and
 * then the base class adds the localized title, the description and a fixed double-tap role hint.
 */
package com.gardafen.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.localization.StringResource
import kotlin.properties.Delegates

@Suppress("TooManyFunctions")
class CircleButtonAccessibilityDelegate(
    view: View,
    initialTitle: String?,
    initialDescription: String?,
    stringResource: StringResource,
    isTalkBackActivated: () -> Boolean
) : BaseAccessibilityDelegate<View>(view, stringResource, isTalkBackActivated) {

    companion object {

        /**
         * The shorter overloads chain to the five-argument one, passing null for a missing title
         * or description.
         */
        @JvmStatic
        fun createAndSet(
            view: View,
            stringResource: StringResource,
            initialTitle: String?,
            isTalkBackActivated: () -> Boolean
        ): CircleButtonAccessibilityDelegate =
            createAndSet(view, stringResource, initialTitle, null, isTalkBackActivated)

        @JvmStatic
        fun createAndSet(
            view: View,
            stringResource: StringResource,
            initialTitle: String?,
            initialDescription: String?,
            isTalkBackActivated: () -> Boolean
        ): CircleButtonAccessibilityDelegate =
            CircleButtonAccessibilityDelegate(
                view,
                initialTitle,
                initialDescription,
                stringResource,
                isTalkBackActivated
            ).also { ViewCompat.setAccessibilityDelegate(view, it) }

        @JvmStatic
        fun createAndSet(
            view: View,
            stringResource: StringResource,
            isTalkBackActivated: () -> Boolean
        ): CircleButtonAccessibilityDelegate =
            createAndSet(view, stringResource, null, isTalkBackActivated)

        /**
         * Returns null when the view has no delegate or has one of another type.
         */
        @JvmStatic
        operator fun get(view: View): CircleButtonAccessibilityDelegate? =
            ViewCompat.getAccessibilityDelegate(view) as? CircleButtonAccessibilityDelegate
    }

    /**
     * The callback fires on every assignment, even when the value is unchanged, and announces
     * whether or not TalkBack is active.
     */
    var unlocalizedTitle: String? by Delegates.observable(initialTitle) { _, _, _ ->
        announceForAccessibility()
    }

    var unlocalizedDescription: String? by Delegates.observable(initialDescription) { _, _, _ ->
        announceForAccessibility()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * This runs from the base class's super call, so the class name is set even when TalkBack is
     * off, and before the content and role descriptions are written.
     */
    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedTitle(): String? =
        unlocalizedTitle?.let(::localized)

    override fun getLocalizedDescription(): String? =
        unlocalizedDescription?.let(::localized)

    override fun getLocalizedRoleActionDescription(): String? =
        localized("Double tap to activate")

    override fun localized(text: String, vararg params: Any): String =
        stringResource.getString(text) // currently using params is not supported
}
