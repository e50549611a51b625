/*
 * Builds one inbox row from a message-room JSON object, reading display fields eagerly and, in
 * init, filling the inherited updatedAt, viewed and id. Equality is by room id between two
 * TDMessageV2 values and falls back to the base id comparison otherwise.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.formatDateForMessageInbox

import org.json.JSONObject

data class TDMessageV2(
    override val rawData: JSONObject
): TDMessageBase(rawData) {
    companion object {
        private const val ID_PREFIX = "MV2"
    }

    val messageRoomId = rawData.optInt("message_room_id", -1)

    val title = rawData.optString("title")

    val subtitle = rawData.optString("subtitle")

    private val cellType = rawData.optString("cell_type")

    /**
     * True only for the placeholder row whose cell_type is no_conversations.
     */
    val isEmpty = cellType == "no_conversations"

    val providerName: String? = obtainProviderName()

    val avatarUrl = rawData.optString("thumbnail_url")

    val messageParticipant: MessageParticipant? = rawData.optJSONObject("message_participant")?.let { MessageParticipant.fromJson(it) }

    val accessibilityLabel: String? = rawData.optJSONObject("accessibility")?.optString("label")

    val avatarColor: String = rawData.optString("avatar_color")

    val avatarTextColor: String = rawData.optString("avatar_text_color")

    /**
     * Runs after the property initializers above, so messageRoomId is already set: room 42 gives
     * id MV242, and a missing room id gives MV2-1. A missing read flag counts as viewed.
     */
    init {
        this.updatedAt = formatDateForMessageInbox(rawData.optString("message_date"))
        viewed = rawData.optBoolean("read", true)
        this.id = ID_PREFIX + messageRoomId
    }

    private fun obtainProviderName(): String? {
        val consultationJson = this.rawData.optJSONObject("consultation")

        // Null without a consultation object; with one, missing names still give a single space.
        return consultationJson?.let { json ->
            json.optString("provider_first_name") + " " + json.optString("provider_last_name")
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is TDMessageV2) {
            return messageRoomId == other.messageRoomId
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        // Equal room ids produce equal ids, so this sum stays consistent with equals.
        return super.hashCode() + messageRoomId
    }
}
