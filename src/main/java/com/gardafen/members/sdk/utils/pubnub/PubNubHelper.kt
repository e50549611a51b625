/*
 * Holds a single process-wide PubNub client that subscribes to one channel, and lets callers
 * attach or detach subscribe listeners on it. parsePubNubSettings turns a JSON auth object into
 * settings, and initiate uses those settings to build and subscribe the client. Until initiate has
 * succeeded, the client is null, so addListener and removeListener do nothing.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.gardafen.members.sdk.data.pubnub.PubNubSettings
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import org.json.JSONObject
import java.util.UUID

object PubNubHelper {

  private var pubNub: PubNub? = null

  fun initiate(pubNubSettings: PubNubSettings?) {
    if (!Misc.doesHavePubNub()) {
      Logger.TDLogE(this, "PubNub library is NOT in the classpath")
      return
    }
    pubNubSettings ?: run {
      Logger.TDLogE(this, "PubNub settings are null")
      return
    }
    // Each call creates a fresh random user id, so the client identity differs every time initiate
    // runs.
    val pnConfiguration = PNConfiguration(UserId(UUID.randomUUID().toString()))
    pnConfiguration.authKey = pubNubSettings.authKey
    pnConfiguration.subscribeKey = pubNubSettings.subscriberKey
    val pubNubInstance = PubNub(pnConfiguration)
    pubNubInstance.subscribe().channels(listOf(pubNubSettings.channel)).execute()
    pubNub = pubNubInstance
  }

  fun addListener(pubNubEventListener: PubNubListener) {
    pubNub?.addListener(pubNubEventListener)
  }

  fun removeListener(pubNubEventListener: PubNubListener) {
    pubNub?.removeListener(pubNubEventListener)
  }

  fun parsePubNubSettings(webSocketAuthData: JSONObject?): PubNubSettings? {
    // optString returns empty strings for missing keys, so a non-null object always yields
    // settings, even if they are incomplete.
    if (webSocketAuthData == null) return null
    val authKey = webSocketAuthData.optString("auth")
    val channel = webSocketAuthData.optString("channel_name")
    val subsKey = webSocketAuthData.optString("pubnub_subscribe_key")
    return PubNubSettings(authKey, subsKey, channel)
  }
}
