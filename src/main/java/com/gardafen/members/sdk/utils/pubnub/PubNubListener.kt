/*
 * Adapts PubNub subscribe callbacks for the app by writing every event type to the debug log. Only
 * published messages are forwarded, as their raw payload, to the wrapped PubNubEventListener.
 * Status, presence, signal, metadata, membership, message-action and file events stop at the log.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.gardafen.members.sdk.data.pubnub.PubNubEventListener
import com.gardafen.members.sdk.utils.Logger

class PubNubListener(
  private val pubNubEventListener: PubNubEventListener
) : SubscribeCallback() {

  companion object {
    /**
     * Prefixes every entry with "Status callback:", so entries from status carry that prefix
     * twice.
     */
    private fun uiLog(message: String) {
      Logger.TDLogD(this, "Status callback: $message")
    }
  }

  /**
   * Connection and subscription status changes are only logged and go no further.
   */
  override fun status(pubnub: PubNub, pnStatus: PNStatus) {
    uiLog("Status callback: $pnStatus")
  }

  override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
    uiLog("Message channel: ${pnMessageResult.channel}")
    uiLog("Message publisher: ${pnMessageResult.publisher}")
    uiLog("Message content: ${pnMessageResult.message}")
    // This runs after the three log lines, and the payload is passed on as received, so any
    // decoding is up to the event listener.
    pubNubEventListener.onMessageReceived(pnMessageResult.message)
  }

  /**
   * Joins and leaves are logged only and never reach the event listener.
   */
  override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
    uiLog("Presence channel: ${pnPresenceEventResult.channel}")
    uiLog("Presence event: ${pnPresenceEventResult.event}")
    uiLog("Presence uuid: ${pnPresenceEventResult.uuid}")
  }

  override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
    uiLog("Signal callback: $pnSignalResult")
  }

  override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
    uiLog("uuid callback: $pnUUIDMetadataResult")
  }

  override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
    uiLog("UUid callback: $pnChannelMetadataResult")
  }

  override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
    uiLog("Membership callback: $pnMembershipResult")
  }

  override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
    uiLog("Message action callback: $pnMessageActionResult")
  }

  override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
    uiLog("File callback: $pnFileEventResult")
  }
}
