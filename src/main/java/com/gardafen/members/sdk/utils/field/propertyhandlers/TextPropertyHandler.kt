/*
 * Replaces a TextView's text with the property value. A null value clears the shown text, and
 * views that aren't TextViews are ignored.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class TextPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.TEXT

    override fun handle(view: View, value: String?, data: JSONObject?) {
        (view as? TextView)?.text = value
    }
}
