/*
 * Receives one outcome per decrypt request: any response on success, otherwise an Error.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.gardafen.members.sdk.api.Error

interface MessageDecryptListener {
  fun onSuccess(response: Any)
  fun onError(error: Error)
}
