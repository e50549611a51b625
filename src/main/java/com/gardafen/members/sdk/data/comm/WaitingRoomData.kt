/*
 * Builds a WaitingRoomData from a JSON object that describes the waiting room: conference and
 * attendee identity, two timeouts, actions to run on timeout or when the session is ready, and
 * several service URLs. Most keys are read leniently and fall back to defaults. The live
 * signaling, presence and home server URLs are read with getString, so fromJson throws
 * JSONException if any of them is missing. The parsed values go straight into the constructor with
 * no further checks.
 */
package com.gardafen.members.sdk.data.comm

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class WaitingRoomData(
    val conferenceId: String,
    val attendeeId: Long,
    val attendeeToken: String,
    val backgroundTimeout: Long,
    val globalTimeout: Long,
    val timeoutActions: List<Action>?,
    val sessionReadyAction: Action?,
    val liveSignalingUrl: String,
    val presenceBaseUrl: String,
    val memberManagerBaseUrl: String,
    val homeServerUrl: String
) {
    companion object Factory : JsonDeserializable<WaitingRoomData> {
        private const val KEY_CONFERENCE_ID = "conference_id"
        private const val KEY_ATTENDEE_ID = "attendee_id"
        private const val KEY_ATTENDEE_TOKEN = "attendee_token"
        private const val KEY_BACKGROUND_TIMEOUT = "background_timeout"
        private const val KEY_GLOBAL_TIMEOUT = "global_timeout"
        private const val KEY_TIMEOUT_ACTIONS = "timeout_actions"
        private const val KEY_SESSION_READY_ACTION = "session_ready_action"
        private const val KEY_LIVE_SIGNALING_URL = "live_signaling_url"
        private const val KEY_PRESENCE_BASE_URL = "presence_base_url"
        private const val KEY_MM_BASE_URL = "member_manager_base_url"
        private const val KEY_HOME_SERVER_URL = "home_server_url"

        override fun fromJson(rawData: JSONObject): WaitingRoomData {
            // optString and optLong never throw for a missing or mistyped key; they fall back to
            // defaults, which is zero for the longs. A payload without conference_id or
            // attendee_id therefore still parses.
            val conferenceId = rawData.optString(KEY_CONFERENCE_ID)
            val attendeeId = rawData.optLong(KEY_ATTENDEE_ID)
            val attendeeToken = rawData.optString(KEY_ATTENDEE_TOKEN)

            // The timeouts are copied as plain numbers with no unit conversion, and a missing key
            // gives 0.
            val backgroundTimeout = rawData.optLong(KEY_BACKGROUND_TIMEOUT)
            val globalTimeout = rawData.optLong(KEY_GLOBAL_TIMEOUT)

            // A missing array gives null. Otherwise entries that are not JSON objects, and null
            // parse results, are skipped, so the list may be shorter than the array.
            val timeoutActions: List<Action>? = rawData.optJSONArray(KEY_TIMEOUT_ACTIONS)?.let { waitingActions ->
                (0 until waitingActions.length()).mapNotNull { index ->
                    (waitingActions.opt(index) as? JSONObject)?.let { actionData ->
                        ScreenParser.parseAction(actionData)
                    }
                }
            }
            // optJSONObject gives null when the key is missing or not an object. That null is
            // passed straight to parseAction, unlike the list above, where such entries are
            // filtered out before parsing.
            val sessionReadyAction = ScreenParser.parseAction(rawData.optJSONObject(KEY_SESSION_READY_ACTION))

            // Arguments are evaluated in order, so the first missing required URL is the one that
            // throws. member_manager_base_url uses optString and falls back to a default instead
            // of throwing.
            return WaitingRoomData(
                conferenceId = conferenceId,
                attendeeId = attendeeId,
                attendeeToken = attendeeToken,
                backgroundTimeout = backgroundTimeout,
                globalTimeout = globalTimeout,
                timeoutActions = timeoutActions,
                sessionReadyAction = sessionReadyAction,
                liveSignalingUrl = rawData.getString(KEY_LIVE_SIGNALING_URL),
                presenceBaseUrl = rawData.getString(KEY_PRESENCE_BASE_URL),
                memberManagerBaseUrl = rawData.optString(KEY_MM_BASE_URL),
                homeServerUrl = rawData.getString(KEY_HOME_SERVER_URL)
            )
        }
    }
}
