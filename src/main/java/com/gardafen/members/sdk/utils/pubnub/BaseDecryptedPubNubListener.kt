/*
 * Hands each PubNub message, already moved to the main thread by the base listener, to the decrypt
 * manager and routes its outcome to one of two abstract callbacks for subclasses.
 */
package com.gardafen.members.sdk.utils.pubnub

import org.json.JSONObject
import com.gardafen.members.sdk.api.Error

abstract class BaseDecryptedPubNubListener(
    private val decryptManager: MessageDecryptManager
): BasePubNubListener() {
    /*
    message is the content of the PubNub message that needs to be handled
     */
    override fun handleSynchronizedMessage(message: String){
        decryptManager.decrypt(message,
            { este-> onDecryptedMessageReceived(este) },
            {error -> onDecryptionError(error)})
    }

    abstract fun onDecryptedMessageReceived(response: JSONObject)
    abstract fun onDecryptionError(error: Error)
}
