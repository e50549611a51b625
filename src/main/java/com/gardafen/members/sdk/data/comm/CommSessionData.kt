/*
 * Builds a CommSessionData from a JSON object by reading each key on its own: an optional session
 * payload, two optional action lists and a chat configuration. Only the chat-enabled flag is
 * required; if it is missing or not a boolean, fromJson throws. Every other key may be absent and
 * then yields null.
 */
package com.gardafen.members.sdk.data.comm

import com.gardafen.commclient.chat.ChatConfig
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.rtcapi.data.SessionPayload
import org.json.JSONObject

data class CommSessionData(
    val sessionPayload: SessionPayload?,
    val sessionCompletedActions: List<Action>?,
    val sessionDisconnectActions: List<Action>?,
    val chatConfig: ChatConfig
) {
    /**
     * The companion itself implements JsonDeserializable, so callers can pass the class's
     * companion wherever a deserializer is expected.
     */
    companion object Factory : JsonDeserializable<CommSessionData> {
        private const val KEY_SESSION_COMPLETED_ACTIONS = "session_completed_actions"
        private const val KEY_SESSION_PAYLOAD = "session_payload"
        private const val KEY_CHAT_TOKEN = "chat_token"
        private const val KEY_CHAT_ENABLED = "is_chat_enabled"
        private const val KEY_SESSION_DISCONNECT_ACTIONS = "session_disconnect_actions"

        override fun fromJson(rawData: JSONObject): CommSessionData {
            // A missing key or a non-object value skips SessionPayload.parse and leaves the
            // payload null.
            val sessionPayload = rawData.optJSONObject(KEY_SESSION_PAYLOAD)?.let {
                SessionPayload.parse(it)
            }

            // An absent array gives null, not an empty list. Entries that are not JSON objects,
            // and any null result from parseAction, are dropped, so an array such as [{...}, 5,
            // "x"] yields at most one action.
            val sessionCompletedActions = rawData.optJSONArray(KEY_SESSION_COMPLETED_ACTIONS)?.let {
                (0 until it.length()).mapNotNull { index ->
                    (it.opt(index) as? JSONObject)?.let { action ->
                        ScreenParser.parseAction(action)
                    }
                }
            }

            val sessionDisconnectActions = rawData.optJSONArray(KEY_SESSION_DISCONNECT_ACTIONS)?.let {
                (0 until it.length()).mapNotNull { index ->
                    (it.opt(index) as? JSONObject)?.let { action ->
                        ScreenParser.parseAction(action)
                    }
                }
            }

            // The token is kept only when it is a JSON string, so a number or a missing key
            // becomes null. getBoolean throws JSONException when the flag is missing or is neither
            // a boolean nor the text true/false.
            val chatConfig = ChatConfig(
                rawData.opt(KEY_CHAT_TOKEN) as? String,
                rawData.getBoolean(KEY_CHAT_ENABLED)
            )

            return CommSessionData(
                sessionPayload = sessionPayload,
                sessionCompletedActions = sessionCompletedActions,
                sessionDisconnectActions = sessionDisconnectActions,
                chatConfig = chatConfig
            )
        }
    }
}
