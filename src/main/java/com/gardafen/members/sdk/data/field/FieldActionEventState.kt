/*
 * Pairs a FieldActionEvent with the list of FieldState entries that belong to it, and hands the
 * parsing of each part to that type's own fromJson.
 */
package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * A state associated with a [FieldActionEvent].
 *
 * @property[event] The associated [FieldActionEvent].
 * @property[states] A list of [FieldState]s associated with the [event].
 */
data class FieldActionEventState(
    val event: FieldActionEvent,
    val states: List<FieldState>,
) {

    companion object Factory : JsonDeserializable<FieldActionEventState> {

        private const val EVENT_KEY = "event"

        const val STATES_KEY = "states"

        /**
         * Create a [FieldActionEventState] from a [JSONObject].
         *
         * @param[rawData] JSONObject with the data.
         * @return Newly populated [FieldActionEventState].
         * @throws[JSONException] If [rawData] cannot be parsed.
         */
        override fun fromJson(rawData: JSONObject): FieldActionEventState {
            // Both the event object and the states array are required; getJSONObject and
            // getJSONArray throw JSONException when either key is missing or holds another type.
            val event = FieldActionEvent.fromJson(rawData.getJSONObject(EVENT_KEY))
            val statesJson = rawData.getJSONArray(STATES_KEY)
            // Entries that are not JSON objects are dropped instead of failing, so [{...}, "x",
            // {...}] yields two states, while errors raised inside FieldState.fromJson still
            // propagate.
            val states = (0 until statesJson.length()).mapNotNull {
                val fieldStateJson = statesJson.optJSONObject(it) ?: run {
                    return@mapNotNull null
                }

                FieldState.fromJson(fieldStateJson)
            }

            return FieldActionEventState(
                event = event,
                states = states
            )
        }
    }
}
