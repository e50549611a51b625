/*
 * Holds the navigation title font: the whole JSON object is read as a TextTypography and converted
 * to a TDFont, and the font stays null whenever that parse returns null.
 */
package com.gardafen.members.sdk.data.navigationBar

import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.toTDFont
import com.gardafen.members.sdk.utils.json.JsonDeserializable

import org.json.JSONObject

data class NavigationTextConfig(
    val font: TDFont?
) {
    companion object Factory: JsonDeserializable<NavigationTextConfig> {
        override fun fromJson(rawData: JSONObject): NavigationTextConfig {
            val font = TextTypography.fromJsonOrNull(rawData)?.toTDFont()
            return NavigationTextConfig(font)
        }
    }
}
