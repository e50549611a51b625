/*
 * Applies a boolean error status to views that implement IErrorHandler, after first marking their
 * validation as handled by an action.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.extensions.setValidationHandledByActionState
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class ErrorStatusPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.IS_ERROR_STATUS

    override fun handle(view: View, value: String?, data: JSONObject?) {
        if (view !is IErrorHandler) return
        // Lowercasing lets "TRUE" or "False" parse. Anything else, such as "yes" or null, gives
        // null, and then the view is left untouched.
        val errorStatus = value?.lowercase()?.toBooleanStrictOrNull()
        errorStatus?.let {
            view.setValidationHandledByActionState(true)
            view.isErrorStatus = it
        }
    }
}
