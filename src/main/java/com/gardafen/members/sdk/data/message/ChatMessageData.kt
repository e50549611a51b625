/*
 * Pulls message details out of a Field's data through Misc.fieldDataObject, reading participant,
 * timestamp and unread values once at construction and the message id, attachment and actions anew
 * on every call. The eager values use plain casts, so a value of another type throws at
 * construction, while the methods check types and return null instead.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc

import org.json.JSONArray
import org.json.JSONObject

data class ChatMessageData(val field: Field) {
    companion object {
        const val BUBBLE_TIMESTAMP_KEY = "bubbleTimestamp"
        const val BUBBLE_TIMESTAMP_COLOR_KEY = "timestampLabelColor"
    }

    /**
     * A null lookup becomes the string "null", not a Kotlin null; for example, 17 becomes "17".
     */
    val participantId: String = (Misc.fieldDataObject(field, "participantId") as Int?).toString()

    val timestamp = Misc.fieldDataObject(field, BUBBLE_TIMESTAMP_KEY) as String?

    val isFirstUnread = Misc.fieldDataObject(field, "isFirstUnread") as Boolean? ?: false

    val timestampTextColor = Misc.fieldDataObject(field, BUBBLE_TIMESTAMP_COLOR_KEY) as String?

    fun getMessageId(): Int? {
        // The snake_case key wins; only when it does not hold an Int is messageId tried, and a
        // value of any other type, such as a String, gives null.
        val rawMessageIdData = Misc.fieldDataObject(field, "message_id")
        return if (rawMessageIdData is Int) {
            rawMessageIdData
        } else {
            val messageIdData = Misc.fieldDataObject(field, "messageId")
            if (messageIdData is Int) {
                messageIdData
            } else {
                null
            }
        }
    }

    fun getAttachmentData(): AttachmentData? {
        val attachment = Misc.fieldDataObject(field, "attachment")

        return if (attachment is JSONObject) {
            AttachmentData(attachment)
        } else {
            null
        }
    }

    fun getActionsData(): List<ChatActionData>? {
        val actions = Misc.fieldDataObject(field, "actions")

        // Non-object entries are skipped, so an array of two objects and one string yields two
        // items; an empty array yields an empty list.
        return if (actions is JSONArray) {
            ArrayList<ChatActionData>().apply {
                repeat(actions.length()) { i ->
                    val jsonObject: JSONObject = actions.optJSONObject(i) ?: return@repeat
                    this.add(ChatActionData(jsonObject))
                }
            }
        } else {
            null
        }
    }
}
