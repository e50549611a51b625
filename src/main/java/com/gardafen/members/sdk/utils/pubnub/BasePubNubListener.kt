/*
 * Receives PubNub subscribe events, logs every kind and forwards only regular messages to
 * subclasses. For a message, the callback thread logs channel, publisher and content, then posts
 * the payload to the main looper, so handleSynchronizedMessage runs on the main thread after
 * message() has returned. All other callbacks only log and stay open for overriding, while message
 * is final so this hand-off cannot be bypassed.
 */
package com.gardafen.members.sdk.utils.pubnub

import android.os.Handler
import android.os.Looper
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
import com.gardafen.members.sdk.utils.Logger

abstract class BasePubNubListener : SubscribeCallback() {

    // utilize a handler to force this callback on the ui thread, so updating the ui later is safe
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        uiLog("Status callback: $pnStatus")
    }

    final override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        uiLog("Message channel: ${pnMessageResult.channel}")
        uiLog("Message publisher: ${pnMessageResult.publisher}")
        uiLog("Message content: ${pnMessageResult.message}")

        // post queues the work rather than running it, so messages reach the subclass in the order
        // they arrived, one per main-loop turn.
        uiHandler.post {
            // Gson's asString yields text only when the payload is a JSON primitive; it is read
            // inside the posted block, so a failure here surfaces on the main thread.
            handleSynchronizedMessage(pnMessageResult.message.asString)
        }
    }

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

    abstract fun handleSynchronizedMessage(message: String)

    companion object {
        // Runs on whatever thread calls it and tags lines with the companion object; every line,
        // from any callback, carries the same fixed prefix.
        private fun uiLog(message: String) {
            Logger.TDLogD(this, "Status callback: $message")
        }
    }
}
