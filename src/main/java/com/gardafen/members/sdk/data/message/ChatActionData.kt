/*
 * Reads one action-button description from a bubble's JSON, resolving the nested action through
 * ScreenParser and an optional nested tooltip into TooltipData. All values are taken once at
 * construction; a null object leaves every property except action null.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser

import org.json.JSONObject

// action button on the bubbles
data class ChatActionData(private val rawObject: JSONObject?) {
    companion object {
        const val ACTIONS_KEY = "actions"
        private const val ACTION_KEY = "action"
        private const val ACTION_TEXT_COLOR_KEY = "actionTextColor"
        private const val ACTION_TEXT_KEY = "actionText"
        private const val TEXT_KEY = "text"
        private const val TEXT_COLOR_KEY = "textColor"
        private const val IS_ENABLED_KEY = "isEnabled"
        private const val TOOLTIP_KEY = "tooltip"
        private const val TAGS_KEY = "tags"
        private const val ICON_KEY = "icon"
    }

    val text: String? = rawObject?.optString(TEXT_KEY)

    val textColor: String? = rawObject?.optString(TEXT_COLOR_KEY)

    val actionText: String? = rawObject?.optString(ACTION_TEXT_KEY)

    val actionTextColor: String? = rawObject?.optString(ACTION_TEXT_COLOR_KEY)

    /**
     * Defaults to true when the key is absent, so a button is enabled unless turned off; declared
     * var, so callers may change it after parsing.
     */
    var isEnabled: Boolean? = rawObject?.optBoolean(IS_ENABLED_KEY, true)

    val action: Action? = ScreenParser.parseAction(rawObject?.optJSONObject(ACTION_KEY))

    val tooltipData: TooltipData? = parseTooltip()

    /**
     * Pipe-separated like a field state's tags; null when the key is missing or empty.
     */
    val tags: List<String>? = rawObject?.optString(TAGS_KEY)?.takeIf { it.isNotEmpty() }?.split("|")

    val iconResourceName: String? = rawObject?.optString(ICON_KEY)

    /**
     * Yields null when rawObject is null or the tooltip key is missing or not an object; otherwise
     * wraps the nested object in TooltipData.
     */
    private fun parseTooltip(): TooltipData? {
        val jsonObject = rawObject?.run {
            optJSONObject(TOOLTIP_KEY)
        }
        return jsonObject?.let {
            TooltipData(jsonObject)
        }
    }
}
