/*
 * Maps a JSON message-participant record into a data object and hands the nested participant
 * object to Participant.fromJson. Every field is read leniently, so absent keys produce defaults
 * instead of exceptions.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class MessageParticipant(
    val messageParticipantId: Int,
    val messageRoomId: Int,
    val participantType: String,
    val participant: Participant?,
    val isActive: Boolean
) {
    companion object Factory : JsonDeserializable<MessageParticipant> {

        private const val MESSAGE_PARTICIPANT_ID_KEY = "message_participant_id"
        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        private const val PARTICIPANT_TYPE_KEY = "participant_type"
        private const val PARTICIPANT_KEY = "participant"
        private const val IS_ACTIVE_KEY = "is_active"

        /**
         * optInt and optBoolean return 0 and false when a key is absent or cannot be converted, so
         * an id of 0 may only mean the key was missing.
         */
        override fun fromJson(rawData: JSONObject): MessageParticipant = with(rawData) {
            // participant is null when the key is absent or is not a JSON object; only then is the
            // nested parse skipped.
            MessageParticipant(
                messageParticipantId = optInt(MESSAGE_PARTICIPANT_ID_KEY),
                messageRoomId = optInt(MESSAGE_ROOM_ID_KEY),
                participantType = optString(PARTICIPANT_TYPE_KEY),
                participant = optJSONObject(PARTICIPANT_KEY)?.let { Participant.fromJson(it) },
                isActive = optBoolean(IS_ACTIVE_KEY)
            )
        }
    }
}
