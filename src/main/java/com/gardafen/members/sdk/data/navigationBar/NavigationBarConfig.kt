/*
 * Builds the deprecated navigation bar description from JSON: the factory reads three optional
 * nested objects and passes each to the title or button config's own parser, so the bar only holds
 * those three results.
 */
package com.gardafen.members.sdk.data.navigationBar

import com.gardafen.members.sdk.utils.json.JsonDeserializable

import org.json.JSONObject

@Deprecated(
    message = "Superseded by screen-level ScreenNavConfig api",
    replaceWith = ReplaceWith("ScreenNavConfig")
)
data class NavigationBarConfig(
    val titleConfig: NavigationTextConfig?,
    val leftButtonConfig: NavigationButtonConfig?,
    val rightButtonConfig: NavigationButtonConfig?
) {
    companion object Factory: JsonDeserializable<NavigationBarConfig> {

        /**
         * Unlike the other keys this one is public, and fromJson never reads it.
         */
        const val NAVIGATION_BAR_CONFIG_KEY = "navigation_bar_config"
        private const val TITLE_CONFIG_KEY = "title_config"
        private const val LEFT_BUTTON_CONFIG_KEY = "left_button_config"
        private const val RIGHT_BUTTON_CONFIG_KEY = "right_button_config"

        override fun fromJson(rawData: JSONObject): NavigationBarConfig {
            // optJSONObject returns null for a missing key or a non-object value, so each field
            // falls back to null without throwing, and a bar is built even from an empty object.
            val titleConfig = rawData.optJSONObject(TITLE_CONFIG_KEY)?.let { NavigationTextConfig.fromJsonOrNull(it) }
            val leftButtonConfig = rawData.optJSONObject(LEFT_BUTTON_CONFIG_KEY)?.let { NavigationButtonConfig.fromJsonOrNull(it) }
            val rightButtonConfig = rawData.optJSONObject(RIGHT_BUTTON_CONFIG_KEY)?.let { NavigationButtonConfig.fromJsonOrNull(it) }

            return NavigationBarConfig(titleConfig, leftButtonConfig, rightButtonConfig)
        }
    }
}
