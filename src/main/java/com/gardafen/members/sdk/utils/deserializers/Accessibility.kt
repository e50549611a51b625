/*
 * Reads a node's optional "accessibility" object into Accessibility data. parse returns null when
 * that object is missing or its label is empty. It sets hint only when hint is non-empty, so an
 * empty hint leaves the data object's default.
 */
package com.gardafen.members.sdk.utils.deserializers

import org.json.JSONObject
import com.gardafen.members.sdk.data.Accessibility as AccessibilityData

internal class Accessibility {
    companion object {
        private const val JSON_KEY = "accessibility"

        fun parse(json: JSONObject): AccessibilityData? {
            val accessibilityObj = json.optJSONObject(JSON_KEY)

            return accessibilityObj?.let {
                // optString yields empty text for missing keys.
                val label = it.optString("label")
                val hint = it.optString("hint")

                if (label.isNotEmpty()) {
                    AccessibilityData().apply {
                        this.label = label

                        if (hint.isNotEmpty()) {
                            this.hint = hint
                        }
                    }
                } else {
                    // Without a label there is no accessibility data
                    null
                }
            }
        }
    }
}
