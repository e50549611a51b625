/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * what a call UI needs to join a session.
 */
package com.gardafen.commclient.data

import com.gardafen.commclient.chat.ChatConfig
import com.gardafen.rtcapi.data.ConnectCallProperties
import com.gardafen.rtcapi.data.SessionPayload

data class ConnectData(
    val sessionPayload: SessionPayload,
    val callProperties: ConnectCallProperties,
    val chatConfig: ChatConfig
)
