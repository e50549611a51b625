/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * the chat token of a call session and whether chat is on.
 */
package com.gardafen.commclient.chat

data class ChatConfig(
    val chatToken: String?,
    val isChatEnabled: Boolean
)
