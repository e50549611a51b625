/*
 * Stores a new accessibility label on a view's field, taken from the "label" entry of the property
 * data.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class UpdateAccessibilityHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.UPDATE_ACCESSIBILITY

    override fun handle(view: View, value: String?, data: JSONObject?) {
        if (view !is FieldValueHandler || data == null) return
        // A missing "label" key makes optString return an empty string, which replaces any earlier
        // label. Only the field is updated here; the view itself is not touched.
        view.field.accessibilityLabel = data.optString("label")
    }
}
