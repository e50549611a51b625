/*
 * Produces TalkBack text for a message inbox row from a TDMessageV2 and announces the row as a
 * button that opens on double tap. The message's own accessibility label, with its placeholder
 * filled by the update time, is used when it is non-empty. Otherwise the title is assembled from
 * the thread title, provider, unread state, sender subtitle and update time.
 */
package com.gardafen.members.sdk.utils.accessibility.message.list

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.message.TDMessageV2
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView
import com.gardafen.members.sdk.views.rows.MessageInboxCellView

class MessageInboxCellAccessibilityDelegate(
    view: MessageInboxCellView,
    private val tdMessageV2: TDMessageV2,
) : BaseAccessibilityDelegate<MessageCenterInboxCellView>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {
    override fun getLocalizedTitle(): String {
        val tdMessage = tdMessageV2
        // Returning here skips the fallback entirely, while a null or empty formatted label falls
        // through to the assembled text.
        formattedAccessibilityLabel(tdMessage)?.takeIf { it.isNotEmpty() }?.also {
            return it
        }

        val builder = StringBuilder()
        builder.append(localized("Messages for %s", tdMessage.title)).append(".")
        tdMessage.providerName?.takeIf { it.isNotEmpty() }?.also {
            builder.append(localized("Provider")).append(" ")
            // A non-empty salutation precedes the provider name, so salutation "Dr." gives
            // "Provider Dr. <name>. ".
            tdMessage.messageParticipant?.participant?.salutation?.let { salutation ->
                if (salutation.isNotEmpty()) {
                    builder.append(salutation).append(" ")
                }
            }
            builder.append(it).append(". ")
        }
        if (!tdMessage.viewed) {
            builder.append(localized("Unread")).append(" ")
        }

        builder.append(localized("message from %s", tdMessage.subtitle)).append(". ")
        tdMessage.updatedAt?.let {
            builder.append(it)
        }

        return builder.toString()
    }

    override fun getLocalizedRoleName(): String {
        return localized("button")
    }

    override fun getLocalizedRoleActionDescription(): String = localized("Double tap to open message")

    // Puts the update time in place of the placeholder in the provided label
    private fun formattedAccessibilityLabel(tdMessage: TDMessageV2): String? {
        // String.replace swaps every occurrence of the placeholder; a null update time blanks them
        // out, and a null label yields null.
        return (tdMessage.accessibilityLabel?.replace(SUBTITLE_PLACEHOLDER, tdMessage.updatedAt ?: ""))
    }

    companion object {
        private const val SUBTITLE_PLACEHOLDER = "%@"
    }
}
