/*
 * Picks an attachment bubble's text: the first attachment's description, replaced by the message
 * field's own non-empty text unless the field is a system message.
 */
package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.message.ChatMessageData
import com.gardafen.members.sdk.utils.isSystemMessage

/**
 * Returns the description (text) for the Attachment Bubble
 */
fun AttachmentBubble.getAttachmentBubbleDescription(chatMessage: ChatMessageData): String? {
    var description = chatMessage.getAttachmentData()?.description

    if (!chatMessage.field.isSystemMessage()) {
        chatMessage.field.text?.let {
            if (it.isNotEmpty()) {
                description = it
            }
        }
    }

    return description
}
