/*
 * Reads a chat participant's identity and avatar styling from a JSON object at construction.
 */
package com.gardafen.members.sdk.data.message

import org.json.JSONObject

data class ChatParticipant(private val rawData: JSONObject) {

    companion object {
        const val AVATAR_COLOR_KEY = "avatar_color"
        const val AVATAR_TEXT_COLOR_KEY = "avatar_text_color"
        const val SYSTEM_USER_TYPE = "SystemUser"
    }

    /**
     * A missing participantId becomes the string "-1".
     */
    val id = this.rawData.optInt("participantId", -1).toString()

    /**
     * Unlike the other fields, this one is required: getString throws JSONException when imageUrl
     * is absent, so construction fails.
     */
    val avatarUrl = this.rawData.getString("imageUrl")

    val name = this.rawData.optString("name")

    val type = this.rawData.optString("type")

    val avatarColor = this.rawData.optString(AVATAR_COLOR_KEY)

    val avatarTextColor = this.rawData.optString(AVATAR_TEXT_COLOR_KEY)
}
