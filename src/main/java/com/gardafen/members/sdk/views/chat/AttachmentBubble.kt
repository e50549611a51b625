package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage

/**
 *
 * Parent class for each view being used to configure an attachment bubble
 *
 */
interface AttachmentBubble {

    /**
     * Called once per bubble with the message's field; isUserMessage decides which side the
     * attachment is laid out on.
     */
    fun configureView(field: Field, chatMessage: ChatMessage, isUserMessage: Boolean, controller: BaseViewController)
}
