/*
 * Reads and edits the templated-list and templated-field-type entries kept in screen, field and
 * view data. The read properties accept either a raw JSONObject, parsed through the deserializer
 * registered in JsonDeserializableContainer, or an already typed value. The two data-set functions
 * edit the JSON returned by screenData under its "templated_list" then "data" map, keyed by
 * data-set name. The private helper turns a missing or mismatched deserializer into a logged null.
 */
@file:JvmName("TemplatedFieldUtils")

package com.gardafen.members.sdk.utils.template

import android.view.View
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.plusAssign
import com.gardafen.members.sdk.utils.extensions.putIfAbsent
import com.gardafen.members.sdk.utils.extensions.screenData
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns [TemplatedList] if [Screen] data has
 * "templated_list" data for [Screen] that represents templated list
 */
val Screen.templatedList: TemplatedList?
    get() = Misc.screenDataObject(this, "templated_list").let { data ->
        (data as? JSONObject)?.fromJsonOrNull<TemplatedList>()
            ?: (data as? TemplatedList)
    }

/**
 * Returns [String] if [Field] data has
 * "templated_field_type" data for [Field] that represents templated field type
 */
val Field.templatedFieldType: String?
    get() = Misc.fieldDataObject(this, "templated_field_type").let { data ->
        (data as? JSONObject)?.fromJsonOrNull<String>()
            ?: (data as? String)
    }

/**
 * Returns true if [Field] has "templated_field_type" data
 */
val Field.isTemplatedField: Boolean
    get() = !templatedFieldType.isNullOrEmpty()

/**
 * Templated field type stored in the [View] tag with shared key [R.id.gardafen_templated_view_type_tag]
 */
var View.templatedViewType: String?
    get() = getTag(R.id.gardafen_templated_view_type_tag) as? String
    set(value) = setTag(R.id.gardafen_templated_view_type_tag, value)

/**
 * Returns true if [View] has Shared key [R.id.gardafen_templated_view_type_tag]
 */
val View.isTemplatedView: Boolean
    get() = !templatedViewType.isNullOrEmpty()

/**
 * Removes dataSet mapped to the provided [dataSetKey] from the [Screen] data with a key "templated_list".
 */
fun Screen.removeDataSetFromTemplatedList(dataSetKey: String = "default") {
    // All edits go to the object screenData returns; if it, "templated_list" or "data" is missing,
    // nothing happens.
    val rawRenderScreen = screenData

    rawRenderScreen?.optJSONObject("templated_list")?.let { rawTemplatedList ->

        rawTemplatedList.optJSONObject("data")?.let { dataMap ->
            if (dataMap.has(dataSetKey)) {
                // With the key absent, for example "default" never added, the has check leaves the
                // map untouched.
                dataMap.remove(dataSetKey)
            }
        }
    }
}

/**
 * Updates the [Screen] data that has a key "templated_list" with the provided [newDataSet] at the key [dataSetKey].
 */
@JvmOverloads
fun Screen.addDataSetToTemplatedList(
    newDataSet: JSONArray,
    dataSetKey: String = "default"
) {
    // No templated list means no data set is added; the list itself is never created here.
    val rawTemplatedList = screenData
        ?.optJSONObject("templated_list") ?: return

    // A fresh map stands in when "data" is absent or not an object; it is attached only by the
    // putIfAbsent step below.
    val dataMap = rawTemplatedList.optJSONObject("data") ?: JSONObject()

    // An array already at the key gets newDataSet merged in through the imported += extension;
    // otherwise, including when the key holds a non-array, newDataSet itself is stored there.
    dataMap.optJSONArray(dataSetKey)?.let { dataSet -> dataSet += newDataSet }
        ?: dataMap.put(dataSetKey, newDataSet)

    // When the existing map was used, its edits are already in place; only the fresh map needs
    // attaching.
    rawTemplatedList.putIfAbsent("data", dataMap)
}

/**
 * Looks up the [JsonDeserializable] registered for [T] in [JsonDeserializableContainer]
 * and uses it to parse this object; logs and returns null when none fits.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> JSONObject.fromJsonOrNull(): T? {
    val container = JsonDeserializableContainer
    // runCatching covers both the lookup and the cast, so either failure is logged with its
    // message and becomes null.
    val deserializable = runCatching {
        // The lookup uses the exact class of T, so a deserializer registered for a supertype or
        // subtype is not found.
        val registered = container.jsonDeserializableMap[T::class]
            ?: error(
                "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                    "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
            )
        // Generics are erased at runtime, so this cast checks only that the entry is a
        // JsonDeserializable; the error fires only when it is not one at all.
        registered as? JsonDeserializable<T>
            ?: error("Deserializable [${registered::class}] can not be cast to [${T::class}]")
    }.onFailure { Logger.TDLogE(container, it.message) }.getOrNull()
    // Parsing is delegated to the found deserializer; with none found, null is returned without
    // parsing.
    return deserializable?.fromJsonOrNull(this)
}
