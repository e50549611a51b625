package com.gardafen.members.sdk.utils.json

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
}
