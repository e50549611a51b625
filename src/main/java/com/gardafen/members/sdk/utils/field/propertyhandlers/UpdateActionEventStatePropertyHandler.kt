/*
 * Replaces the action event states on a view's field with the "actionEventStates" array from the
 * property data, through FieldActionEventUtil.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.setActionEventStates
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class UpdateActionEventStatePropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.UPDATE_ACTION_EVENT_STATES

    override fun handle(view: View, value: String?, data: JSONObject?) {
        if (view !is FieldValueHandler) return
        data ?: return
        // Without the key nothing changes. If the key holds something other than an array,
        // optJSONArray yields null, and that null is still passed on.
        if (!data.has("actionEventStates")) return

        val actionEventStates = data.optJSONArray("actionEventStates")
        // A view whose field is null is skipped.
        view.field?.let { it.setActionEventStates(actionEventStates) }
    }
}
