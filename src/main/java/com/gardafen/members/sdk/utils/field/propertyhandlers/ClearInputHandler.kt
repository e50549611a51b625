/*
 * Clears an input view's current value: an EditText gets empty text and a PulseFullWidthSpinner
 * goes back to its first position. The value and data are ignored.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import android.widget.EditText

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.views.PulseFullWidthSpinner

import org.json.JSONObject

class ClearInputHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.CLEAR_INPUT

    override fun handle(view: View, value: String?, data: JSONObject?) {
        // Any other view type matches no branch and is left unchanged.
        when (view) {
            is EditText -> view.setText("")
            is PulseFullWidthSpinner -> view.setSelection(0)
        }
    }
}
