@file:JvmName("ScreenUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import org.json.JSONObject

/**
 * Yields null when the key is missing or the value is not of type T.
 */
inline fun <reified T> Screen.getScreenDataValue(key: String) = (Misc.screenDataObject(this, key)) as? T

/**
 * True if at least one field carries conditional rules; false for a screen with no fields.
 */
fun Screen.hasFieldsWithConditionalRules() = fields.any { it.rules.isNotEmpty() }

/**
 * The screen's "screen_data" object, or null when it is missing or not a JSON object.
 */
val Screen.screenData: JSONObject?
    get() = data[Screen.SCREEN_DATA_KEY] as? JSONObject

/**
 * The first screen field with the given name; with [searchChildren], the child fields of each
 * field are searched too, depth first.
 */
fun Screen.findFieldByName(name: String?, searchChildren: Boolean): Field? {
    if (name == null) return null
    return findFieldByName(fields, name, searchChildren)
}

private fun findFieldByName(fields: List<Field>?, name: String, searchChildren: Boolean): Field? {
    fields?.forEach { field ->
        if (field.name == name) return field
        if (searchChildren) findFieldByName(field.fields, name, true)?.let { return it }
    }
    return null
}
