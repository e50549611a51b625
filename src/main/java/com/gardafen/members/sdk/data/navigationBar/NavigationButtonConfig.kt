/*
 * Parses one navigation bar button from JSON into an optional icon resource id, action and
 * accessibility label. Each part is read on its own: the icon name is resolved to a drawable id
 * through the app context held by ApiInstance, the action is delegated to ScreenParser, and the
 * label comes from a nested accessibility object.
 */
package com.gardafen.members.sdk.data.navigationBar

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.TDLogE
import com.gardafen.members.sdk.utils.json.JsonDeserializable

import org.json.JSONObject

data class NavigationButtonConfig(
    val icon: Int? = null,
    val action: Action? = null,
    val accessibilityLabel: String? = null
) {
    companion object Factory: JsonDeserializable<NavigationButtonConfig> {

        private const val ICON_KEY = "icon"
        private const val ACTION_KEY = "action"

        override fun fromJson(rawData: JSONObject): NavigationButtonConfig {
            var icon: Int? = Misc.getImageResourceId(ApiInstance.appContext, rawData.optString(ICON_KEY))
            // A resource id of 0 means no matching drawable was found
            if (icon == 0) icon = null

            // A missing or non-object action leaves the action null.
            val action = rawData.optJSONObject(ACTION_KEY)?.let { ScreenParser.parseAction(it) }
            var accessibilityLabel: String? = null
            rawData.optJSONObject("accessibility")?.let { accessibilityJson ->
                if(accessibilityJson.has("label") && !accessibilityJson.isNull("label")) {
                    try {
                        accessibilityLabel = accessibilityJson.getString("label")
                    } catch (e: Exception) {
                        accessibilityJson.TDLogE(e.message)
                    }
                }
            }
            return NavigationButtonConfig(icon, action, accessibilityLabel)
        }
    }
}
