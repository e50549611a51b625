package com.gardafen.members.sdk.utils.pubnub

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.data.Action
import org.json.JSONObject

class MessageDecryptManager(
  private val activity: MainActivity,
  private val refreshAction: Action?,
  private val urlRequest: URLRequest,
  private val messageDecryptListener: MessageDecryptListener
) : Runnable {

  /**
   * Sends [message] as "encrypt_message" with the refresh action on a background thread; a JSON
   * object answer goes to [onDecrypted] and a failure to [onFailure], both on the UI thread.
   */
  fun decrypt(message: String, onDecrypted: (JSONObject) -> Unit, onFailure: (Error) -> Unit) {
    // Each message gets its own copy of the request, so a later message cannot overwrite its params.
    val request = urlRequest.copy()
    request.params["encrypt_message"] = message
    Thread(MessageDecryptManager(activity, refreshAction, request, object : MessageDecryptListener {
      override fun onSuccess(response: Any) {
        (response as? JSONObject)?.let(onDecrypted)
      }

      override fun onError(error: Error) {
        onFailure(error)
      }
    })).start()
  }

  /**
   * Does a blocking network call, so run it off the UI thread; only the listener callback goes
   * back to the UI thread.
   */
  override fun run() {
    val gardafenAPI = ApiInstance.gardafenAPI
    // With no refresh action or no value, nothing is sent and neither callback fires.
    val ops = refreshAction?.value ?: return
    val response =
      gardafenAPI.makeApiCall(
        GardafenAPI.HTTPMethod.POST,
        ops,
        urlRequest.params,
        false
      )
    activity.runOnUiThread {
      if (response.first) {
        messageDecryptListener.onSuccess(response.second)
      } else {
        // On failure the second element is cast to Error; any other type throws on the UI thread.
        messageDecryptListener.onError(response.second as Error)
      }
    }
  }
}
