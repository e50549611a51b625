/*
 * Supplies accessibility text for a chat bubble: a title of "Message from" plus the sender, the
 * content plus a sent-on phrase, and an action hint only when actions exist.
 */
package com.gardafen.members.sdk.views.chat

import android.view.View
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate

internal class MessageBubbleAccessibilityDelegate(
    view: View,
    private val content: String?,
    private val userName: String?,
    private val numberOfActions: Int,
    var timestamp: String?) : BaseAccessibilityDelegate<View>(view) {

    override fun getLocalizedDescription(): String {
        // Null content becomes empty, so the description then starts with ". ".
        return "${content ?: ""}. ${buildMessageDate()}"
    }

    override fun getTitlePrefix(): String {
        return "Message from"
    }

    override fun getTitleSuffix(): String? {
        return userName
    }

    override fun getLocalizedActionDescription(): String? {
        return if (numberOfActions > 0) {
            // For example, 2 actions gives "Message contains 2 actions. Swipe right to navigate
            // actions", with each fixed phrase passed through localized().
            localized("Message contains") + " " + numberOfActions + " " + localized("actions") + ". " + localized("Swipe right to navigate actions")
        } else {
            null
        }
    }

    private fun buildMessageDate() : String {
        // The literal "Sent:" is stripped so the prefix isn't spoken twice; a null timestamp
        // leaves only the "Sent on" phrase.
        val time = timestamp?.replace("Sent:", "") ?: ""
        return "${localized("Sent on")} $time"
    }
}
