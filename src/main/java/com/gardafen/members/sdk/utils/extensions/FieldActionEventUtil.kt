/*
 * Reads tags and action event states from the JSON data of fields and screens, and keeps a
 * replaceable store of each field's action event states. A field's states live in an IMemory kept
 * in the field's data map under a private key. That memory is created on first access as a
 * DynamicMemory whose producer parses the field's actionEventStates array. Setting states
 * overwrites the memory's data, and resetting calls restore on it. Screen states and existing
 * field states are parsed straight from JSON on every call, with no store.
 */
@file:JvmName("FieldActionEventUtil")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldActionEventState
import com.gardafen.members.sdk.data.field.FieldState
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.memory.DynamicMemory
import com.gardafen.members.sdk.utils.memory.IMemory

import org.json.JSONArray
import org.json.JSONObject

const val ACTION_EVENT_STATES_KEY = "actionEventStates"
const val ACTION_EVENT_STATES_TAGS_KEY = "actionEventStatesTags"
const val EXISTING_FIELD_STATES_KEY = "existingFieldsStates"
const val TAGS_SPLIT_DELIMITER = "|"
private const val ACTION_EVENT_STATES_MEMORY_KEY = "ActionEventStatesMemory"

/**
 * Checks whether Field has at least a single click event state defined in json
 */
fun Field.getHasClickActionEventStates(): Boolean {
    // True only when at least one current state has ON_CLICK_EVENT; a null state list gives false.
    return this.actionEventStates?.firstOrNull { it.event == FieldActionEvent.ON_CLICK_EVENT } != null
}

/**
 * Gets the [FieldActionEventState] list for this field
 * Note - This may not always be up to date as a state might've been altered
 */
val Field.actionEventStates: List<FieldActionEventState>?
    get() {
        // Reads through the memory, so after setActionEventStates this returns the replaced list,
        // not the one parsed from JSON.
        val memory = this.getActionEventStatesMemory()
        return memory.data
    }

/**
 * Gets the Field tags
 */
fun Field.getTags(): List<String>? {
    return parseTags(
        fieldData
            ?.optString(ACTION_EVENT_STATES_TAGS_KEY)
    )
}

/**
 * Helper method for parsing Screen's fields event states
 */
fun Screen.getActionEventStates(): List<FieldActionEventState>? {
    // Parsed afresh from the screen data on every call, unlike field states, which go through the
    // per-field memory.
    return parseActionEventStates(
        screenData
            ?.optJSONArray("actionEventStates")
    )
}

/**
 * Helper method for parsing Screen tags
 */
fun Screen.getTags(): List<String>? {
    return parseTags(
        screenData
            ?.optString(ACTION_EVENT_STATES_TAGS_KEY)
    )
}

/**
 * Parses [JSONObject] for existing field states
 */
fun JSONObject?.getExistingFieldsStates(): List<FieldState>? {
    // Entries that are not objects, or that the factory rejects, are dropped. The result may be an
    // empty list, while a missing array gives null.
    return this?.optJSONArray(EXISTING_FIELD_STATES_KEY)
        ?.let { fieldStateJsonArray ->
            List(fieldStateJsonArray.length()) { index ->
                fieldStateJsonArray.optJSONObject(index)
                    ?.let(FieldState.Factory::fromJsonOrNull)
            }
        }?.filterNotNull()
}

/**
 * Parses tags and return its list
 */
fun parseTags(tags: String?): List<String>? {
    // The delimiter is matched literally, not as a regex, so "a|b" gives [a, b].
    return tags?.takeIf { it.isNotEmpty() }
        ?.split(TAGS_SPLIT_DELIMITER)
        ?.toList()
        ?.takeIf { it.isNotEmpty() }
}

/**
 * Parses action event states from json and return its list
 */
fun parseActionEventStates(array: JSONArray?): List<FieldActionEventState>? {
    return array?.let { nnActionStateArray ->
        (0 until nnActionStateArray.length()).map {
            // Slots that are not objects, or that fail to parse, become null and are filtered out.
            // An empty or fully invalid array gives null, not an empty list.
            FieldActionEventState.Factory.fromJsonOrNull(nnActionStateArray.optJSONObject(it))
        }
    }?.filterNotNull()?.takeIf { it.isNotEmpty() }
}

/**
 * Sets the [FieldActionEventState] list for this field
 * Note - This may alter previous states.
 */
internal fun Field.setActionEventStates(newStates: JSONArray?) {
    // An array that parses to nothing stores null, which clears the states rather than keeping the
    // old ones.
    val statesList = parseActionEventStates(newStates)
    this.getActionEventStatesMemory().data = statesList
}

/**
 * Resets the [FieldActionEventState] list for this field
 * Note - This may restore previous parsed states if called after a
 * previous set [setActionEventStates]
 */
internal fun Field.resetActionEventStates() {
    this.getActionEventStatesMemory().restore()
}

/**
 * Gets the action event states memory for this field, creating it if missing
 */
@Suppress("UNCHECKED_CAST")
private fun Field.getActionEventStatesMemory(): IMemory<List<FieldActionEventState>?> {
    // A value under the key that is not an IMemory fails the safe cast and is replaced by a new
    // memory. The list type inside is not checked.
    return (data[ACTION_EVENT_STATES_MEMORY_KEY] as? IMemory<List<FieldActionEventState>?>).let { memory ->
        @Suppress("UNCHECKED_CAST")
        memory ?: createActionEventStatesMemory(this).also {
            data[ACTION_EVENT_STATES_MEMORY_KEY] = it
        }
    }
}

/**
 * Creates a new action event states memory for the given field
 */
private fun createActionEventStatesMemory(field: Field): IMemory<List<FieldActionEventState>?> {
    // The producer captures the field itself, not a parsed snapshot, and parses its JSON whenever
    // it is invoked.
    return DynamicMemory {
        parseActionEventStates(
            field.fieldData
                ?.optJSONArray(ACTION_EVENT_STATES_KEY)
        )
    }
}
