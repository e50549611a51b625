/*
 * Models a named UI action with an optional string payload, built either by the companion's
 * fromJson or taken from the shared preset events. Because it is a data class, events compare by
 * type and value, so a parsed {"type":"apiCall","value":"success"} equals
 * ON_API_CALL_SUCCESS_EVENT.
 */
package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * An action that has occurred.
 *
 * @property[type] The event type.
 * @property[value] Optional value associated with the [type].
 */
data class FieldActionEvent(
    val type: String,
    val value: String? = null,
) {

    companion object Factory : JsonDeserializable<FieldActionEvent> {

        const val UNKNOWN = "unknown"

        /**
         * Event type strings; the three preset events below reuse ON_CLICK and ON_API_CALL, with
         * "success" and "failure" as the API call values.
         */
        const val ON_API_CALL = "apiCall"
        const val ON_CAROUSEL_PAGE_SWITCHED = "carouselPageSwitched"
        const val ON_CLICK = "onClick"
        const val ON_ITEM_SELECT = "onItemSelect"
        const val ON_MARKED_SELECTED = "onMarkerSelect"

        private const val TYPE_KEY = "type"
        private const val VALUE_KEY = "value"

        /**
         * Common event when a field is clicked.
         */
        @JvmField
        val ON_CLICK_EVENT = FieldActionEvent(type = ON_CLICK)

        /**
         * Common event for a success response from an API call.
         */
        @JvmField
        val ON_API_CALL_SUCCESS_EVENT = FieldActionEvent(type = ON_API_CALL, value = "success")

        /**
         * Common event for a failure response from an API call.
         */
        @JvmField
        val ON_API_CALL_FAILURE_EVENT = FieldActionEvent(type = ON_API_CALL, value = "failure")

        /**
         * Create a [FieldActionEvent] from a [JSONObject].
         *
         * @param[rawData] JSONObject with the data.
         * @return Newly populated [FieldActionEvent].
         * @throws[JSONException] If [rawData] cannot be parsed.
         */
        override fun fromJson(rawData: JSONObject): FieldActionEvent {
            val type = rawData.optString(TYPE_KEY, null) ?: run {
                UNKNOWN
            }
            // The safe cast keeps only string values: a missing key or a non-string such as 5 or
            // true yields null instead of throwing.
            val value = rawData.opt(VALUE_KEY) as? String

            return FieldActionEvent(type, value)
        }
    }
}
