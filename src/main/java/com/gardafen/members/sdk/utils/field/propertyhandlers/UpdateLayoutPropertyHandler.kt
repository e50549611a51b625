/*
 * Parses a layout from the whole property data with ScreenParser and applies it to views that
 * implement ILayoutAware.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.utils.layout.ILayoutAware

import org.json.JSONObject

class UpdateLayoutPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.UPDATE_LAYOUT

    override fun handle(view: View, value: String?, data: JSONObject?) {
        if (view !is ILayoutAware || data == null) return
        // Missing data, or a parse that yields null, returns early. The true flag passed here is
        // not passed by ResetLayoutPropertyHandler.
        val layout = ScreenParser.parseLayout(data, null, null) ?: return
        view.applyLayout(layout, true)
    }
}
