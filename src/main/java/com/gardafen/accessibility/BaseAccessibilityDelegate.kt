/*
 * Builds spoken text for a view from overridable pieces and writes it into the node info, but only
 * when both the TalkBack check and getShouldHandleAccessibilityEvents pass. Subclasses override
 * the title prefix and suffix, description, role name and role action hooks. The private builders
 * join each present piece with a dot and a space, trim the result, and drop it if blank, so a
 * missing piece leaves the node field null. The same text can be spoken on demand through
 * announceForAccessibility.
 */
package com.gardafen.accessibility

import android.view.View
import androidx.annotation.CallSuper
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import com.gardafen.localization.StringResource

abstract class BaseAccessibilityDelegate<V : View>(
    protected val accessibleView: V,
    val stringResource: StringResource,
    val isTalkBackActivated: () -> Boolean
) : ObservableAccessibilityDelegate() {

    companion object {
        const val SPACE = " "
        const val DOT = "."
        const val DOT_SPACE: String = "$DOT$SPACE"
    }

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        // Runs the observable chain first, so listeners fire on every call, even when TalkBack is
        // off and the fields below stay untouched.
        super.onInitializeAccessibilityNodeInfo(host, info)
        if (isTalkBackActivated() &&
            getShouldHandleAccessibilityEvents(accessibleView)
        ) {
            info.contentDescription = getLocalizedContentDescription()
            info.roleDescription = getLocalizedRoleDescription()
            onHandleInitializeAccessibilityNodeInfo(host, info)
        }
    }

    // By default the view is not announced as clickable
    @CallSuper
    protected open fun onHandleInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        info.isClickable = false
        info.isLongClickable = false
        info.removeAction(AccessibilityActionCompat.ACTION_CLICK)
        info.removeAction(AccessibilityActionCompat.ACTION_LONG_CLICK)
    }

    protected open fun getShouldHandleAccessibilityEvents(view: V): Boolean = true

    /**
     * A null prefix gives null. With prefix Mute and suffix on, the format string becomes %s, on
     * with Mute as its argument. Without a suffix, the prefix alone is localized.
     */
    @CallSuper
    protected open fun getLocalizedTitle(): String? =
        getTitlePrefix()?.let { title ->
            getTitleSuffix()?.let { localized("%s, $it", title) } ?: localized(title)
        }

    /**
     * Title Call and description Ends call give Call. Ends call. once the trailing space is
     * trimmed. With both null, the empty result becomes null.
     */
    private fun getLocalizedContentDescription(): CharSequence? =
        buildString {
            getLocalizedTitle()?.let { title ->
                append(title).append(DOT).append(SPACE)
            }
            getLocalizedDescription()?.let { description ->
                append(description).append(DOT).append(SPACE)
            }
        }.trim().takeIf { it.isNotBlank() }

    @CallSuper
    protected open fun getLocalizedDescription(): String? = null

    private fun getLocalizedRoleDescription(): CharSequence? = buildString {
        getLocalizedRoleName()?.let {
            append(it).append(DOT).append(SPACE)
        }
        getLocalizedRoleActionDescription()?.let {
            append(it).append(DOT).append(SPACE)
        }
    }.trim().takeIf { it.isNotBlank() }

    @CallSuper
    protected open fun getLocalizedRoleName(): String? = null

    @CallSuper
    protected open fun getLocalizedRoleActionDescription(): String? = null

    /**
     * The content and role parts are joined by a space, and each is already
     * trimmed.
     */
    private fun getLocalizedFullDescription(): CharSequence? = buildString {
        getLocalizedContentDescription()?.let { append(it).append(SPACE) }
        getLocalizedRoleDescription()?.let { append(it) }
    }.trim().takeIf { it.isNotBlank() }

    /**
     * Returns false and announces nothing when both parts are null. It does not check
     * isTalkBackActivated.
     */
    protected fun announceForAccessibility(): Boolean =
        getLocalizedFullDescription()?.let { fullDescription ->
            accessibleView.announceForAccessibility(fullDescription)
            true
        } ?: false

    protected open fun localized(text: String, vararg params: Any): String =
        stringResource.getString(text, *params)

    @CallSuper
    protected open fun getTitlePrefix(): String? = null

    @CallSuper
    protected open fun getTitleSuffix(): String? = null
}
