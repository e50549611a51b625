package com.gardafen.members.sdk.utils.json

import com.gardafen.members.sdk.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON object deserializer.
 * Allows to use data classes as JSON objects.
 * Contains method that can convert raw JSON to a concrete data class.
 *
 * @param T Data class type.
 */
interface JsonDeserializable<T> {
    /**
     * Constructs data class from raw JSON data.
     *
     * @param rawData JSON data.
     * @return Concrete data class.
     */
    fun fromJson(rawData: JSONObject): T

    /**
     * Like [fromJson], but logs the failure and gives null when the data does not fit.
     */
    fun fromJsonOrNull(jsonObject: JSONObject): T? = try {
        fromJson(jsonObject)
    } catch (e: Exception) {
        Logger.TDLogE(this, e.message)
        null
    }

    /**
     * Each object of the array through [fromJsonOrNull]; items that are not objects or do not fit
     * are left out.
     */
    fun fromJsonOrNull(jsonArray: JSONArray): List<T> =
        (0 until jsonArray.length()).mapNotNull { index ->
            jsonArray.optJSONObject(index)?.let { fromJsonOrNull(it) }
        }
}
