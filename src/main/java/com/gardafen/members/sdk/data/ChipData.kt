/*
 * Holds one chip's title, option value, selection flag, main and dismiss actions, and action event
 * states, and builds them from a JSON object through its Factory companion.
 */
package com.gardafen.members.sdk.data

import com.gardafen.members.sdk.data.field.FieldActionEventState
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.extensions.parseActionEventStates
import com.gardafen.members.sdk.utils.json.JsonDeserializable

import org.json.JSONObject

data class ChipData(var title: String? = null, var action: Action? = null, val optionValue: String? = null,
                    var dismissAction: Action? = null, val isSelected : Boolean = false,
                    val actionEventStates: List<FieldActionEventState>?) {
    /**
     * The companion implements JsonDeserializable, so code can parse chips by passing
     * ChipData.Factory.
     */
    companion object Factory : JsonDeserializable<ChipData>{

        private const val TITLE_KEY = "title"
        private const val ACTION_KEY = "action"
        private const val OPTION_VALUE_KEY = "optionValue"
        private const val DISMISS_ACTION_KEY = "dismiss_action"
        private const val IS_SELECTED = "isSelected"
        private const val DATA_KEY = "data"

        override fun fromJson(rawData: JSONObject): ChipData {

            // org.json's optString returns an empty string when the key is absent. A chip read
            // here therefore gets "" rather than null, and the same holds for optionValue.
            val title = rawData.optString(TITLE_KEY)

            val actionJsonObject = rawData.optJSONObject(ACTION_KEY)
            val action = ScreenParser.parseAction(actionJsonObject)
            val optionValue = rawData.optString(OPTION_VALUE_KEY)

            val dismissActionJsonObject = rawData.optJSONObject(DISMISS_ACTION_KEY)
            // The dismiss action uses the snake_case key "dismiss_action", while the other keys
            // are camelCase.
            val dismissAction = ScreenParser.parseAction(dismissActionJsonObject)

            // An absent or non-boolean isSelected falls back to false.
            val isSelected: Boolean = rawData.optBoolean(IS_SELECTED, false)

            // The event states sit two levels down, under data.actionEventStates. If "data" is
            // missing, the safe call passes null to parseActionEventStates.
            val actionEventStateJson = rawData.optJSONObject(DATA_KEY)?.optJSONArray("actionEventStates")
            val actionEventStates = parseActionEventStates(actionEventStateJson)

            return ChipData(title, action, optionValue, dismissAction, isSelected, actionEventStates)

        }
    }
}
