/*
 * Holds a group of tags and FieldProperty changes for a field, plus optional JSON data that can
 * carry flags such as skip_if_not_error_status. fromJson splits the pipe-delimited tags string,
 * parses each properties entry with FieldProperty.fromJson and keeps data as it is. The two
 * derived flags are computed once, when the instance is built.
 */
package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * A state associated with the [Field].
 *
 * @property[tags] A list of tags associated with this [FieldState].
 * @property[properties] A list of [FieldProperty]s associated with this [FieldState].
 * @property[data] Optional JSONObject data for this [FieldState].
 */
data class FieldState(
    val tags: List<String>,
    val properties: List<FieldProperty>,
    val data: JSONObject?,
) {

    companion object Factory : JsonDeserializable<FieldState> {

        private const val DATA_KEY = "data"
        private const val SKIP_IF_NOT_ERROR_STATUS = "skip_if_not_error_status"

        const val TAGS_KEY = "tags"
        const val PROPERTIES_KEY = "properties"

        /**
         * Create a [FieldState] from a [JSONObject].
         *
         * @param[rawData] JSONObject with the data.
         * @return Newly populated [FieldState].
         * @throws[JSONException] If [rawData] cannot be parsed.
         */
        override fun fromJson(rawData: JSONObject): FieldState {
            // Tags arrive as one pipe-separated string: "a|b" becomes [a, b], and a missing key
            // becomes a list holding one empty string.
            val tags = rawData.optString(TAGS_KEY).split("|").toList()
            val properties = rawData.getProperties()
            val data = rawData.optJSONObject(DATA_KEY)

            return FieldState(
                tags = tags,
                properties = properties,
                data = data
            )
        }

        private fun JSONObject.getProperties(): List<FieldProperty> {
            // A missing or non-array properties value gives an empty list, and so does a null
            // result from asJsonObjectList.
            val propertiesArray = this.optJSONArray(FieldState.PROPERTIES_KEY) ?: run {
                return emptyList()
            }

            return propertiesArray.asJsonObjectList()
                ?.map { FieldProperty.fromJson(it) }
                ?: emptyList()
        }
    }

    /**
     * For instances built by fromJson, tags always has at least one element, so this flag then
     * depends only on properties being non-empty.
     */
    val isNotEmpty: Boolean = tags.isNotEmpty() && properties.isNotEmpty()

    /**
     * Skip invoking the state if the Field does not represent an error; see [FieldProperty.Type.IS_ERROR_STATUS].
     */
    val skipIfNotErrorStatus: Boolean = data?.optBoolean(SKIP_IF_NOT_ERROR_STATUS) == true
}
