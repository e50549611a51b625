package com.gardafen.members.sdk.utils.json

import org.json.JSONObject

/**
 * JSON object serializer.
 * Allows to use data classes as JSON objects.
 * Contains method that can serialize corresponding data class to raw JSON object data.
 *
 * @param T Data class type.
 */
interface JsonSerializable<T> {
    /**
     * Serializes source object to JSON data.
     *
     * @param source Object serialization data placed in.
     * @return Raw JSON object data.
     */
    fun toJson(source: T): JSONObject
}
