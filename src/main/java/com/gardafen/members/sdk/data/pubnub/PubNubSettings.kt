package com.gardafen.members.sdk.data.pubnub

/**
 * Data representing the settings to be used for a connection to a PubNub channel.
 */
data class PubNubSettings(
    val authKey: String,
    val subscriberKey: String,
    val channel: String
)
