/*
 * Holds an analytics event with category, action, event name and custom dimensions, and builds it
 * from a JSONObject through the Factory companion. fromJson reads the scalar keys, creates the
 * event with an empty mutable dimensions list, then appends each entry of the dimensions array
 * parsed by PiwikDimension.fromJson.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.utils.json.JsonDeserializable

import org.json.JSONArray
import org.json.JSONObject

data class PiwikEvent(
    val category: String,
    val action: String,
    val event: String,
    val clearDimensions: Boolean = true,
    val dimensions: ArrayList<PiwikDimension> = ArrayList()){

    companion object Factory : JsonDeserializable<PiwikEvent> {
        const val KEY_CATEGORY = "category"
        const val KEY_ACION = "action"
        const val KEY_EVENT = "event"
        const val KEY_CLEAR_DIMENSIONS = "clearDimensions"
        const val KEY_DIMENSIONS = "dimensions"
        override fun fromJson(rawData: JSONObject): PiwikEvent {
            val category = rawData.optString(KEY_CATEGORY)
            // action is the only required key: getString throws JSONException when it is missing,
            // while category and event fall back to an empty string.
            val action = rawData.getString(KEY_ACION)
            val event = rawData.optString(KEY_EVENT)
            // Defaults to true when the key is absent or not readable as a boolean.
            val clearDimensics = rawData.optBoolean(KEY_CLEAR_DIMENSIONS, true)
            val piwikEvent = PiwikEvent(category, action, event, clearDimensics)
            // Null when the key is missing or not an array, which skips the loop below.
            val rawDimensions = rawData.optJSONArray(KEY_DIMENSIONS)

            // if there are dimensions...
            rawDimensions?.let {
                (0 until it.length()).forEach { index ->
                    it.getJSONObject(index)?.let { rawDimension ->
                        val dimension = PiwikDimension.fromJson(rawDimension)
                        // Dimensions keep the array's order; a non-object element makes
                        // getJSONObject throw.
                        piwikEvent.dimensions.add(dimension)
                    }
                }
            }

            return piwikEvent
        }
    }

    data class PiwikDimension(val id: Int, val value: String, val fieldName: String){
        companion object Factory : JsonDeserializable<PiwikDimension> {
            override fun fromJson(rawData: JSONObject): PiwikDimension {
                // Missing keys give id 0 and an empty value and fieldName.
                val id = rawData.optInt("id")
                val value = rawData.optString("value")
                val fieldName = rawData.optString("fieldName")
                return PiwikDimension(id, value, fieldName)
            }
        }
    }
}
