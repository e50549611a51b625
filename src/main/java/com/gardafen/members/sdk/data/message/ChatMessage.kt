/*
 * Builds a ChatMessageData from a Field and forwards the message id, participant id and attachment
 * lookups to it; the id and attachment lookups read the field again on each call.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field

data class ChatMessage(private val field: Field) {


    val data: ChatMessageData = ChatMessageData(field)

    fun getMessageId(): Int? {
        return data.getMessageId()
    }

    fun getParticipantId(): String {
        return data.participantId
    }


    fun getAttachmentData(): AttachmentData? {
        return data.getAttachmentData()
    }

    private var attachmentData: AttachmentData? = null

    private var messageId: Int? = null
    private var participantId: String? = null
}
