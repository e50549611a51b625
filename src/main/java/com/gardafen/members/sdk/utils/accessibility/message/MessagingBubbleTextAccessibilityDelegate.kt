/*
 * Builds the spoken text for a chat message bubble: a title made from the sender name and message
 * body, an optional sent-time description, and a hint about swiping to reach attached actions. The
 * base-class predicate is true only while TalkBack is on and automated testing is off.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

open class MessagingBubbleTextAccessibilityDelegate @JvmOverloads constructor(
    view: View,
    private val content: String?,
    protected val userName: String?,
    private val actionsSize: Int = 0,
    var timestamp: String?
    ) : BaseAccessibilityDelegate<View>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting}
){
    override fun getLocalizedTitle(): String {
        var fullContent = StringBuilder()
        // Sender and body are joined by ". ", so "Ana" and "Hi" become "Ana. Hi"; if both are
        // null, the placeholder receives an empty string.
        userName?.let { fullContent.append(it)?.append(". ") }
        content?.let { fullContent.append(it) }

        return localized("Message from %s", fullContent.toString())
    }

    override fun getLocalizedDescription(): String? = timestamp?.let { localized("sent at %s", it) }

    override fun getLocalizedRoleActionDescription(): String? =
        when {
            this.actionsSize == 1 -> localized("Swipe right to navigate action")
            this.actionsSize > 1 -> localized("Swipe right to navigate actions")
            else -> null
        }
}
