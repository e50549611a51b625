/*
 * Copies every key of the property's JSON data into the owning screen's hidden fields. Each key
 * becomes a new Field whose name is the key and whose text is that key's value.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class AddScreenHiddenFieldsPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.ADD_SCREEN_HIDDEN_FIELDS

    override fun handle(view: View, value: String?, data: JSONObject?) {
        // A view that carries no field, or a property without data, makes this a no-op.
        if (view !is FieldValueHandler || data == null) {
            return
        }
        val keys = data.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val field = Field()
            field.name = key
            // optString gives the string form of a non-string value, so {"plan": 3} adds a field
            // named plan with text "3".
            field.text = data.optString(key)
            // If the field, screen or list is null, the add is skipped silently, but the log line
            // below still runs.
            view.field?.screen?.hiddenFields?.add(field)
            Logger.TDLogI(this, "Adding ${field.name}:${field.text} to Hidden Fields from Property Handler")
        }
    }
}
