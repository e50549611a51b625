/*
 * Gives a video preview view button semantics for accessibility and speaks a localized
 * announcement whenever the announcement key is reassigned. createAndSet installs the delegate on
 * the view, and get finds it later so callers can assign unlocalizedAnnouncement. That assignment
 * triggers the base announcement path, which reads getLocalizedAnnouncement to turn the key into
 * text through StringResource.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.internal.StringResource
import kotlin.properties.Delegates
import kotlin.reflect.KProperty

internal class VideoPreviewButtonAccessibilityDelegate(
    view: View,
    initialAnnouncement: String?,
    private val stringResource: StringResource
) :
    BaseAccessibilityDelegate<View>(view) {
    /**
     * Every assignment announces, even when the new value equals the old one, because observable
     * reports each set.
     */
    var unlocalizedAnnouncement by
    Delegates.observable(initialAnnouncement) { _: KProperty<*>?, _: String?, _: String? -> announceForAccessibility() }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // The view is reported as a Button whatever its real class, so accessibility services
        // describe it as a button.
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedAnnouncement(): CharSequence? {
        // The value is copied into a local because a delegated property cannot be smart-cast. A
        // null key yields no announcement.
        val unlocalizedAnnouncement = unlocalizedAnnouncement
        return unlocalizedAnnouncement?.let { localized(it) }
    }

    override fun localized(string: String, vararg values: Any): String {
        return (stringResource.getString(string))
    }

    companion object {
        /**
         * JvmOverloads also generates a Java overload without initialAnnouncement.
         */
        @JvmStatic
        @JvmOverloads
        fun createAndSet(
            view: View,
            stringResource: StringResource,
            initialAnnouncement: String? = null
        ): VideoPreviewButtonAccessibilityDelegate {
            val delegate =
                VideoPreviewButtonAccessibilityDelegate(view, initialAnnouncement, stringResource)
            ViewCompat.setAccessibilityDelegate(view, delegate)

            return delegate
        }

        @JvmStatic
        fun get(view: View): VideoPreviewButtonAccessibilityDelegate? {
            // The safe cast returns null when the view has no delegate or has one of another type.
            return (ViewCompat.getAccessibilityDelegate(view) as?
                    VideoPreviewButtonAccessibilityDelegate)
        }
    }
}
