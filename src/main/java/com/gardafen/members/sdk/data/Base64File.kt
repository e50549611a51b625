/*
 * Holds a file name and its base64 content read from JSON, keeping the source object as well. The
 * companion deserializer builds instances.
 */
package com.gardafen.members.sdk.data

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

class Base64File(
    val filename: String,
    val base64Content: String,
    val rawData: JSONObject
) {
    /**
     * Text after the last dot: "report.pdf" gives "pdf", and "README" gives "".
     */
    val extension = filename.substringAfterLast(".", "")

    companion object JsonDeserializer : JsonDeserializable<Base64File> {
        private const val KEY_FILENAME = "filename"
        private const val KEY_BASE64_CONTENT = "base64_content"

        @JvmStatic
        override fun fromJson(rawData: JSONObject): Base64File = rawData.run {
            // `getString` throws `JSONException` if either key is missing.
            val filename = getString(KEY_FILENAME)
            val base64Content = getString(KEY_BASE64_CONTENT)

            return Base64File(filename, base64Content, rawData)
        }
    }
}
