/*
 * Applies one property type to a view; providers pick a handler by matching its type against the
 * property's type.
 */
package com.gardafen.members.sdk.utils.field

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import org.json.JSONObject

interface IPropertyDefaultHandler {
    val type: FieldProperty.Type

    fun handle(view: View, value: String?, data: JSONObject?)
}
