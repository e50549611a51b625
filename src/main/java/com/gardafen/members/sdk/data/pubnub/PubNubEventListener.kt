package com.gardafen.members.sdk.data.pubnub

import com.google.gson.JsonElement

/**
 * PubNubEventListener - Listener for PubNub messages.
 */
interface PubNubEventListener {

    /**
     * An error with the connection occurred.
     */
    fun onError()

    /**
     * A message from PubNub was received.
     * @param message The message received.
     */
    fun onMessageReceived(message: JsonElement)
}
