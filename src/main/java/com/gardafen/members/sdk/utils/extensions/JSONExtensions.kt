package com.gardafen.members.sdk.utils.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Iterate, cast and collect all items that are JSONObject
 */
fun JSONArray.asJsonObjectList(): List<JSONObject> {
    return buildList {
        for (i in 0 until length()) {
            // Entries that are not JSONObject, including nulls, are skipped silently.
            optJSONObject(i)?.let(::add)
        }
    }
}

inline fun <reified T : Any?> JSONObject.getValue(key: String): T? = opt(key) as? T

/**
 * run [action] for every [JSONObject] found in this [JSONArray]
 */
inline fun JSONArray.forEach(action: (JSONObject) -> Unit) {
    // Unlike asJsonObjectList, getJSONObject throws JSONException on any non-object entry.
    for (i in 0 until length()) {
        val item = getJSONObject(i)
        action(item)
    }
}
