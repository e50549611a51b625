/*
 * Replaces the action of a view's field with one that ScreenParser parses from the "action" object
 * in the property data.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class UpdateActionPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.UPDATE_ACTION

    override fun handle(view: View, value: String?, data: JSONObject?) {
        // All three guards must pass, so a missing key leaves the current action in place.
        if (view !is FieldValueHandler || data == null || !data.has(ACTION_KEY)) {
            return
        }

        view.field?.let {
            // If the key exists but isn't a JSON object, optJSONObject gives null and the action
            // is cleared to null rather than kept.
            it.action = (data.optJSONObject(ACTION_KEY)?.let { action ->
                ScreenParser.parseAction(action)
            })
        }
    }

    companion object {
        private const val ACTION_KEY = "action"
    }
}
