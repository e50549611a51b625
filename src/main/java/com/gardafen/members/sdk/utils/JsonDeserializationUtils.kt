package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

/**
 * Reads this value as [T]. A [S] that is a [JSONObject] goes through the deserializer registered
 * for [T] in [JsonDeserializableContainer]; otherwise, or if that yields nothing, the value is cast
 * to [T], so a missing or mistyped value gives null.
 */
inline fun <reified S : Any, reified T : Any> Any?.deserializeOrCastOrNull(): T? {
    @Suppress("UNCHECKED_CAST")
    val deserializable = JsonDeserializableContainer.jsonDeserializableMap[T::class] as? JsonDeserializable<T>
    val deserialized = ((this as? S) as? JSONObject)?.let { deserializable?.fromJsonOrNull(it) }
    return deserialized ?: this as? T
}
