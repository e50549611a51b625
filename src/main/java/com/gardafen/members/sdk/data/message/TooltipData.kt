/*
 * Holds tooltip text read from an optional JSON object: null without an object, empty when the key
 * is missing.
 */
package com.gardafen.members.sdk.data.message

import org.json.JSONObject

data class TooltipData(private val rawObject: JSONObject?) {
    val text = rawObject?.optString(TEXT_KEY)

    companion object {
        private const val TEXT_KEY = "text"
    }
}
