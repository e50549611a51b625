/*
 * Tracks whether a live-agent chat has been requested and keeps the exit-dialog JSON that the
 * server sends with screen data. Both `updateLiveSessionStatus` overloads that take a `Screen` or
 * a map pull out a nested JSON object, or an empty one, and pass it to the `JSONObject` version,
 * the only place that changes state. The stored dialog data then drives
 * `showLiveChatExitAlertView` and `canShowCloseSessionDialog`. `initPubNub` stands apart and only
 * reads the socket settings from the screen.
 */
package com.gardafen.members.sdk.controllers.healthassistant

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONObject

class LiveAgentHandler(private val mainActivity: MainActivity) {
    private companion object {
        const val CLOSE_DIALOG_KEY = "closeDialog"
        const val LIVE_AGENT_STATUS_KEY = "liveAgentStatus"
    }

    private var screenExitDialogData: JSONObject? = null
    private var liveAgentStatus: LiveAgentStatus = LiveAgentStatus.NOT_REQUESTED

    enum class LiveAgentStatus(val str: String) {
        NOT_REQUESTED("not_requested"),
        IS_WAITING("is_waiting"),
        IS_ACTIVE("is_active");

        companion object {
            /**
             * Any unknown string falls back to NOT_REQUESTED, so "is_active" gives IS_ACTIVE but
             * "ended" gives NOT_REQUESTED.
             */
            fun toEnum(str: String): LiveAgentStatus =
                    values().find { it.str == str } ?: NOT_REQUESTED
        }
    }

    /**
     * Returns null and shows nothing until dialog data has been stored. Otherwise it shows an
     * alert with a single accept button and a cancel label.
     */
    fun showLiveChatExitAlertView(acceptTintColor: String?, acceptActionListener: ClickActionListener) =
            screenExitDialogData?.run {
                val title = optString("title") ?: ""
                val message = optString("message") ?: ""
                val buttonCancel = optString("buttonCancel") ?: ""
                val buttonImage = optString("image")

                val acceptButton = Field().apply {
                    this.title = optString("buttonOk") ?: ""
                    color = acceptTintColor
                    this.clickActionListener = acceptActionListener
                }

                mainActivity.showAlertView(title, null, message, buttonCancel,
                        buttonImage, listOf(acceptButton), false, null)
            }

    fun updateLiveSessionStatus(screen: Screen) {
        updateLiveSessionStatus(screen.data["screen_data"] as? JSONObject ?: JSONObject())
    }

    fun updateLiveSessionStatus(hashData: HashMap<String, Any>) {
        updateLiveSessionStatus(hashData["field_data"] as? JSONObject ?: JSONObject())
    }

    /**
     * State changes only when both keys are present, and otherwise the previous values stay. If
     * closeDialog is not a JSON object, `optJSONObject` yields null and clears the stored dialog
     * data.
     */
    fun updateLiveSessionStatus(data: JSONObject) = data.run {
        if (has(CLOSE_DIALOG_KEY) && has(LIVE_AGENT_STATUS_KEY)) {
            liveAgentStatus = LiveAgentStatus.toEnum(optString(LIVE_AGENT_STATUS_KEY) ?: "")
            screenExitDialogData = optJSONObject(CLOSE_DIALOG_KEY)
        }
        // Makes the expression body return Unit whatever the `if` did.
        Unit
    }

    fun getScreenExitDialogData() = screenExitDialogData
    /**
     * Waiting and active both count as a created session.
     */
    fun isLiveSessionCreated() = liveAgentStatus != LiveAgentStatus.NOT_REQUESTED
    val canShowCloseSessionDialog get() = screenExitDialogData != null && isLiveSessionCreated()
    fun getLiveAgentStatus() = liveAgentStatus

    /**
     * A missing or non-object "websocket_auth" value reaches `parsePubNubSettings` as null.
     */
    fun initPubNub(screen: Screen) =
            PubNubHelper.initiate(PubNubHelper.parsePubNubSettings(
                    Misc.screenDataObject(screen, "websocket_auth") as? JSONObject))

}
