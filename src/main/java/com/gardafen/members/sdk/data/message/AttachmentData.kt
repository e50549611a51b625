/*
 * Wraps one attachment JSON object from a chat bubble and reads its fields once at construction,
 * except the file size, which is recomputed on each read. A null object is accepted and makes
 * every string field null.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser

import org.json.JSONObject

// attachments inside of chat bubbles
data class AttachmentData(private val rawObject: JSONObject?) {
    companion object {
        const val MESSAGE_ATTACHMENT_EXTENSION = "messageAttachmentExtension"
        const val ATTACHMENT_KEY = "attachment"
        const val ACTION_KEY = "action"
        const val TYPE_KEY = "type"
        const val URL_KEY = "url"
        const val FILE_SIZE_KEY = "fileSize"
        const val DESCRIPTION_KEY = "description"
        const val DISPLAY_NAME_KEY = "displayName"
        const val ATTACHMENT_TYPE_IMAGE: String = "preview"
        const val ATTACHMENT_TYPE_DOCUMENT: String = "document"
    }

    /**
     * Null only when the whole object is null; a missing key gives an empty string, so the type
     * constants below are what a present type is matched against.
     */
    val type: String? = rawObject?.optString(TYPE_KEY)

    val url: String? = rawObject?.optString(URL_KEY)

    val description: String? = rawObject?.optString(DESCRIPTION_KEY)

    val displayName: String? = rawObject?.optString(DISPLAY_NAME_KEY)

    val attachmentExtension: String? = rawObject?.optString(MESSAGE_ATTACHMENT_EXTENSION)

    val fileSize: Double
        get() = if (rawObject != null) {
            // Divides by 1048576, so a stored 3145728 reads as 3.0; a missing key gives NaN here,
            // not zero.
            rawObject.optDouble(FILE_SIZE_KEY) / (1024 * 1024)
        } else {
            0.0
        }

    val action: Action? = ScreenParser.parseAction(rawObject?.optJSONObject(ACTION_KEY))
}
