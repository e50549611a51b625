/*
 * Presents a view to accessibility services as a button and announces a localized description
 * whenever its announcement key is reassigned. The companion's createAndSet builds the delegate
 * and installs it on the view, and get finds it again by type. Setting unlocalizedAnnouncement
 * calls the base class's announceForAccessibility, and getLocalizedDescription resolves the key
 * through StringResource each time it is asked.
 */
package com.gardafen.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.localization.StringResource
import kotlin.properties.Delegates

/**
 * Accessibility delegate that exposes the view as a button and announces
 * the localized [unlocalizedAnnouncement] whenever it changes.
 */
class VideoPreviewButtonAccessibilityDelegate constructor(
    view: View,
    initialAnnouncement: String?,
    stringResource: StringResource,
    isTalkBackActivated: () -> Boolean,
) : BaseAccessibilityDelegate<View>(
    view = view,
    stringResource = stringResource,
    isTalkBackActivated = isTalkBackActivated
) {

    /**
     * Delegates.observable runs the callback after every assignment, including one that repeats
     * the current value, so each set announces again; the initial value does not announce.
     */
    var unlocalizedAnnouncement: String? by Delegates.observable(
        initialValue = initialAnnouncement
    ) { _, _, _ ->
        announceForAccessibility()
    }

    init {
        // Without this, the view might not be reported to accessibility services as its own node.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        // Reports the node as android.widget.Button, so services describe it as a button.
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedDescription(): String? = unlocalizedAnnouncement?.let { localized(it) }

    /**
     * Any params are ignored, and the key is passed to getString with no arguments.
     */
    override fun localized(text: String, vararg params: Any): String = stringResource.getString(text)

    companion object {

        @JvmStatic
        @JvmOverloads
        fun createAndSet(
            view: View,
            stringResource: StringResource,
            initialAnnouncement: String? = null,
            isTalkBackActivated: () -> Boolean
        ): VideoPreviewButtonAccessibilityDelegate = VideoPreviewButtonAccessibilityDelegate(
            view = view,
            initialAnnouncement = initialAnnouncement,
            stringResource = stringResource,
            isTalkBackActivated = isTalkBackActivated
        ).apply {
            // The delegate is only used once it is installed on the view.
            ViewCompat.setAccessibilityDelegate(view, this)
        }

        // Returns null when no delegate is set or the one set is of another type.
        @JvmStatic
        fun get(view: View): VideoPreviewButtonAccessibilityDelegate? =
            ViewCompat.getAccessibilityDelegate(view) as? VideoPreviewButtonAccessibilityDelegate

    }

}
