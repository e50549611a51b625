/*
 * Sets a view's enabled state from the property value. Only a string equal to "true", ignoring
 * case, enables it; null or any other text disables it.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class EnabledPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.IS_ENABLED

    override fun handle(view: View, value: String?, data: JSONObject?) {
        view.isEnabled = value?.toBoolean() == true
    }
}
