/*
 * Common contract for chat bubble views, each exposing its field and message and taking an avatar
 * by participant or file name.
 */
package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant

public interface MessagingBubble {

    val viewField: Field

    val chatMessage : ChatMessage

    fun setAvatarImage(participant : ChatParticipant?)

    fun setAvatarImage(fileName: String)
}
