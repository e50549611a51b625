/*
 * Reapplies the layout already stored on a view's field, for views that implement both
 * FieldValueHandler and ILayoutAware.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.utils.layout.ILayoutAware

import org.json.JSONObject

class ResetLayoutPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.RESET_LAYOUT

    override fun handle(view: View, value: String?, data: JSONObject?) {
        if (view !is FieldValueHandler || view !is ILayoutAware) return
        val layout = view.field.layout
        // A field without a layout leaves the view as it is. Unlike UpdateLayoutPropertyHandler,
        // this applyLayout call passes no second argument.
        layout ?: return
        view.applyLayout(layout)
    }
}
