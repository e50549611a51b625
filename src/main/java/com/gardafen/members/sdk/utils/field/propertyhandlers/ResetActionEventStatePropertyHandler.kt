/*
 * Resets the action event states held on the field behind a view, handing the work to
 * FieldActionEventUtil.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.resetActionEventStates
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class ResetActionEventStatePropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.RESET_ACTION_EVENT_STATES

    override fun handle(view: View, value: String?, data: JSONObject?) {
        // Views that don't implement FieldValueHandler, or that have no field, are skipped. The
        // value and data are never read.
        if (view !is FieldValueHandler) return
        view.field?.also { it.resetActionEventStates() }
    }
}
