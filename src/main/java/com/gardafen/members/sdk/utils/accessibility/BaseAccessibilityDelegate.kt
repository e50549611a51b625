package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.gardafen.accessibility.ObservableAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.extensions.localized

/**
 *  A base [AccessibilityDelegateCompat] for extending in order to add custom accessibility functionality
 *  extending this class will allow you to override various parts of the accessibility spec and modify them in
 *  order to deliver accessibility announcements that are specific to your [View].
 *  @param accessibleView The actual view which should be handling accessibility
 */
abstract class BaseAccessibilityDelegate<V : View>(
    protected val accessibleView: V
) : ObservableAccessibilityDelegate() {

    protected open fun V.getShouldHandleAccessibilityEvents(): Boolean = true

    private fun isTalkBackActivated() = ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting
    private val Int.shouldBeHandled: Boolean get() = this == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED

    /**
     * On accessibility focus with TalkBack on and not in automated testing, the custom
     * announcement replaces the system event; the event is still sent when there is no
     * announcement.
     */
    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        (!((eventType.shouldBeHandled && isTalkBackActivated() && accessibleView.getShouldHandleAccessibilityEvents()) && announceForAccessibility())).also { shouldSendAccessibilityEvent ->
            if (shouldSendAccessibilityEvent) {
                super.sendAccessibilityEvent(host, eventType)
            }
        }
    }

    /**
     * Combines localized title, description and action.
     */
    protected open fun getLocalizedAnnouncement(): CharSequence? = buildString {
        // Parts join as "Title. Description. Role. Action." and the trailing space is trimmed; an
        // all-empty result gives null.
        getLocalizedTitle()?.let {
            append(it)
            append(DOT_SPACE)
        }
        getLocalizedDescription()?.let {
            append(it)
            append(DOT_SPACE)
        }
        getLocalizedRoleName()?.let {
            append(it)
            append(DOT_SPACE)
        }
        getLocalizedActionDescription()?.let {
            append(it)
            append(DOT_SPACE)
        }
    }.trim().takeUnless { it.isBlank() }

    /**
     * Appends a title suffix.
     * For examples, a call to action button will have the suffix "button".
     */
    protected open fun getTitleSuffix(): String? = null

    /**
     * The title text the suffix is appended to (ex: Call number)
     */
    protected open fun getTitlePrefix(): String? = null

    /**
     * With prefix "Call number" and suffix "button", the title becomes "Call number, button";
     * without a suffix only the prefix is localized.
     */
    protected open fun getLocalizedTitle(): String? = getTitlePrefix()?.let { titlePrePend ->
        getTitleSuffix()?.run { localized("%s, $this", titlePrePend) } ?: localized(titlePrePend)
    }

    protected open fun getLocalizedDescription(): String? = null

    /**
     * The spoken role (ex: button), read after the description.
     */
    protected open fun getLocalizedRoleName(): String? = null

    protected open fun getLocalizedActionDescription(): String? = null

    protected open fun localized(string: String, vararg values: Any): String? = string.localized(*values)

    /**
     * Announces the localized announcement on [accessibleView]; returns true if there was one.
     */
    protected fun announceForAccessibility() = getLocalizedAnnouncement()?.let { accessibleView.announceForAccessibility(it) } != null

    protected companion object {
        const val DOT = "."
        const val DOT_SPACE = ". "
        const val SPACE = " "
    }
}
