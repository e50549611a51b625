/*
 * Extension helpers for org.json's JSONObject and JSONArray that turn arrays and objects into
 * Kotlin lists and maps, read typed values without throwing, look up registered deserializers, and
 * merge, filter, or copy objects. Most readers differ in one way: the opt-based helpers skip or
 * null out mismatched entries, while the get-based ones throw. Field parsing is handed on to
 * ScreenParser, and typed parsing goes through JsonDeserializableContainer's registry, which must
 * hold an entry for each target class.
 */
@file:JvmName("JSONUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Conditional
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not JSONObjects are dropped, so positions in the result may not match the
 * array's indices.
 */
internal fun JSONArray.asJsonObjectList(): List<JSONObject> = (0 until length()).mapNotNull { index ->
    optJSONObject(index)
}

/**
 * Type-checks each raw entry with a reified cast and skips those that are not T, with no numeric
 * or string coercion.
 */
internal inline fun <reified T> JSONArray.toList(): List<T> = (0 until length()).mapNotNull { index ->
    opt(index) as? T
}

/**
 * JSON nulls are stored as JSONObject.NULL, so they pass the check only when T accepts that
 * object, such as Any.
 */
internal inline fun <reified T> JSONObject.toMapOfInstances(): Map<String, T> = mutableMapOf<String, T>().apply {
    this@toMapOfInstances.keys().forEach { key ->
        this@toMapOfInstances.get(key).let { item ->
            if (item is T) put(key, item)
        }
    }
}

/**
 * Returns null for a missing key or a value of another type, and never coerces, unlike getOrNull.
 */
internal inline fun <reified T> JSONObject.getValue(key: String): T? = opt(key) as? T

/**
 * forEach for [JSONArray]
 */
internal inline fun JSONArray.forEach(action: (JSONObject) -> Unit) {
    // getJSONObject throws on any entry that is not an object, whereas the mapping helpers below
    // pass null to the action instead.
    for (index in 0 until length()) {
        action(getJSONObject(index))
    }
}

/**
 * map for [JSONArray]
 */
internal inline fun <R> JSONArray.mapJsonObjects(action: (item: JSONObject?) -> R): List<R> = (0 until length()).map { index ->
    action(optJSONObject(index))
}

/**
 * mapNotNull for [JSONArray]
 */
internal inline fun <R> JSONArray.mapNotNullJsonObjects(action: (item: JSONObject?) -> R?): List<R> = (0 until length()).mapNotNull { index ->
    action(optJSONObject(index))
}

/**
 * The map follows the iteration order of keys(), and any exception thrown by the selector
 * propagates.
 */
internal inline fun <V> JSONObject.asMap(selector: (JSONObject, String) -> V): Map<String, V> = mutableMapOf<String, V>().apply {
    this@asMap.keys().forEach { key -> put(key, selector(this@asMap, key)) }
}

internal fun JSONObject.asMapOfStrings() = asMap(JSONObject::getString)

internal inline fun <V> JSONObject.values(selector: (JSONObject, String) -> V): Collection<V> = mutableListOf<V>().apply {
    this@values.keys().forEach { key -> add(selector(this@values, key)) }
}

/**
 * Passes each raw entry to the action, not just objects, and drops null results.
 */
internal inline fun <R> JSONArray.mapNotNull(action: (item: Any?) -> R?): List<R> = (0 until length()).mapNotNull { index ->
    action(opt(index))
}

internal fun JSONArray.parseFields(
    isFooter: Boolean,
    screen: Screen,
    conditional: Conditional? = null
): List<Field> = mutableListOf<Field>().apply {
    // The new list is passed as the destination, so the result holds whatever ScreenParser adds to
    // it.
    ScreenParser.parseFields(this, this@parseFields, isFooter, screen, conditional)
}

internal fun JSONObject.parseField(
    fields: List<Field>? = null,
    isFooter: Boolean = false,
    screen: Screen? = null,
    conditional: Conditional? = null
): Field = ScreenParser.parseField(this, fields, isFooter, screen, conditional)

/**
 * Missing keys and explicit JSON nulls both give null, while conversion errors from the get calls
 * are logged and also give null.
 */
inline fun <reified T> JSONObject.getOrNull(name: String): T? =
    if (has(name) && !isNull(name)) {
        @Suppress("SwallowedException")
        try {
            // The dispatch is on the reified class, so only the seven listed types can be read,
            // and any other T logs an error.
            when (T::class) {
                Boolean::class -> getBoolean(name) as? T
                Double::class -> getDouble(name) as? T
                Int::class -> getInt(name) as? T
                Long::class -> getLong(name) as? T
                String::class -> getString(name) as? T
                JSONObject::class -> getJSONObject(name) as? T
                JSONArray::class -> getJSONArray(name) as? T
                else -> {
                    Logger.TDLogE(
                        context = this,
                        message = "Unsupported JSON type [${T::class.qualifiedName}]"
                    )
                    null
                }
            }
        } catch (e: Exception) {
            Logger.TDLogE(
                context = this,
                message = e.message
            )
            null
        }
    } else {
        null
    }

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> JSONObject.parseOrNull(): T? {
    val deserializable = runCatching {
        // The registry is keyed by KClass, so a class with no entry ends here with a logged error
        // and a null result.
        val registered = JsonDeserializableContainer.jsonDeserializableMap[T::class]
            ?: error(
                "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
            )
        // Because of erasure, this cast checks only that the entry is a JsonDeserializable and not
        // its type argument.
        registered as? JsonDeserializable<T>
            ?: error("Deserializable [${registered::class}] can not be cast to [${T::class}]")
    }.onFailure { error ->
        Logger.TDLogE(
            context = JsonDeserializableContainer,
            message = error.message
        )
    }.getOrNull()

    return deserializable?.fromJsonOrNull(jsonObject = this)
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> JSONArray.parseOrNull(): List<T>? {
    val deserializable = runCatching {
        // Same lookup as the object version, but the registered deserializer parses the whole
        // array into a list.
        val registered = JsonDeserializableContainer.jsonDeserializableMap[T::class]
            ?: error(
                "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
            )
        registered as? JsonDeserializable<T>
            ?: error("Deserializable [${registered::class}] can not be cast to [${T::class}]")
    }.onFailure { error ->
        Logger.TDLogE(
            context = JsonDeserializableContainer,
            message = error.message
        )
    }.getOrNull()

    return deserializable?.fromJsonOrNull(jsonArray = this)
}

/**
 * Serialises and reparses the object, so nested objects and arrays in the copy are new instances.
 */
internal fun JSONObject.copy() = JSONObject(toString())

/*
* Puts this [value] in the mapping of the object, if the [key] has no
* corresponding value yet; returns `this` object.
 */
internal fun JSONObject.putIfAbsent(key: String, value: JSONObject): JSONObject = apply {
    // A key that maps to a JSON null still counts as present, so it is not replaced.
    if (!has(key)) {
        put(key, value)
    }
}

/*
* Add the objects of [array] into [this] array
 */
internal operator fun JSONArray.plusAssign(array: JSONArray){
    // Every item of array must be a JSONObject, because the JSONArray forEach above throws
    // otherwise.
    array.forEach { put(it) }
}

/*
* Recursively merges all fields of [source] into [this].
* If both hold a [JSONObject] under the same key, they are deep merged as a part of [this].
* If both hold a [JSONArray] under the same key, the items of [source] are appended to the array of [this].
* Any other value from [source] overrides the one in [this].
 */
internal fun JSONObject.deepMerge(source: JSONObject): JSONObject = apply {
    // Example: merging {"a":{"y":2},"l":[2],"b":3} into {"a":{"x":1},"l":[1]} gives
    // {"a":{"x":1,"y":2},"l":[1,2],"b":3}.
    source.keys().forEach { key ->
        val value = source[key]

        if (!has(key)) {
            put(key, value)
            return@forEach // if is absent, just put it
        }

        if (value is JSONObject) {
            // If the existing value under this key is not an object, the source object replaces
            // it.
            optJSONObject(key)
                ?.let { target -> target.deepMerge(value) }
                ?: put(key, value)
            return@forEach
        }

        if (value is JSONArray) {
            optJSONArray(key)?.let { target ->
                for (index in 0 until value.length()) {
                    target.put(value.get(index)) // if both are [JSONArray], merge them
                }
            } ?: put(key, value)
            return@forEach
        }

        put(key, value) // in other cases override
    }
}

/**
 * Builds a new object and leaves this one unchanged, and the predicate sees both the object and
 * the key.
 */
internal fun JSONObject.filterKeys(predicate: (JSONObject, String) -> Boolean): JSONObject {
    val filtered = JSONObject()
    keys().forEach { key ->
        if (predicate(this, key)) {
            filtered.put(key, get(key))
        }
    }
    return filtered
}

internal val JSONObject.isNotEmpty: Boolean
    get() = length() > 0

/**
 * Null values in json are skipped, so they never overwrite a value already held here, and a null
 * json does nothing.
 */
internal fun JSONObject.putAll(json: JSONObject?) {
    json?.keys()?.forEach { key ->
        if (!json.isNull(key)) {
            put(key, json.get(key))
        }
    }
}
