/*
 * Turns a message room's configuration JSON into permission flags for writing, the photo library
 * and the camera, plus the allowed file types.
 */
package com.gardafen.members.sdk.data.message

import org.json.JSONArray
import org.json.JSONObject

data class MessageRoomConfig(val data: JSONObject) {

    companion object {
        const val CONFIGURATION_KEY = "configuration"
        const val ALLOW_WRITING_KEY = "allow_writing"
        const val ALLOW_PHOTO_LIBRARY_KEY = "allow_photo_library"
        const val ALLOW_CAMERA_KEY = "allow_camera"
        const val ALLOW_FILE_TYPES_KEY = "allow_file_types"
    }

    /**
     * Each flag defaults to 1 when its key is missing, so absent settings mean allowed; only
     * exactly 1 counts, so 0 or 2 both disable.
     */
    private val allowWriting: Int = data.optInt(ALLOW_WRITING_KEY, 1)

    private val allowPhotoLibrary: Int = data.optInt(ALLOW_PHOTO_LIBRARY_KEY, 1)

    private val allowCamera = data.optInt(ALLOW_CAMERA_KEY, 1)

    val isWritingAllowed: Boolean
        get() = allowWriting == 1

    val isPhotoLibraryAllowed: Boolean
        get() = allowPhotoLibrary == 1

    val isCameraAllowed: Boolean
        get() = allowCamera == 1

    /**
     * Null when the key is missing or not an array.
     */
    val allowedFileTypes: JSONArray? = data.optJSONArray(ALLOW_FILE_TYPES_KEY)
}
