/*
 * Reads typed values from JSON: a key is paired with the Kotlin class its value should have, and
 * the JSONObject extension picks the matching typed getter.
 */
package com.gardafen.members.sdk.api

import org.json.JSONException
import org.json.JSONObject
import kotlin.reflect.KClass

internal val API_PARAM_LOGGED_IN_MEMBER_ID = "logged_in_member_id".of(Any::class)

internal fun <T : Any> String.of(type: KClass<T>): ApiParam<T> {
    return ApiParam(this, type)
}

internal fun <T : Any> JSONObject.get(param: ApiParam<T>): T? {
    var value: Any? = null
    try {
        // Only these six classes are read; any other class gives null. A missing key or an
        // unconvertible value throws JSONException, which is swallowed, so the result is also
        // null.
        value = when (param.type) {
            Boolean::class -> getBoolean(param.key)
            String::class -> getString(param.key)
            Double::class -> getDouble(param.key)
            Long::class -> getLong(param.key)
            Int::class -> getInt(param.key)
            Any::class -> get(param.key)
            else -> null
        }
    } catch(ignore: JSONException) {}

    // The cast is unchecked because T is erased at runtime, so the caller's declared type is
    // trusted.
    @Suppress("UNCHECKED_CAST")
    return (value as T?)
}
