/*
 * Moves accessibility focus to the view whenever this property arrives, whatever its value or
 * data. AccessibilityUtils.focusAccessibility does the focusing itself.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.extensions.focusAccessibility
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class FocusAccessibilityHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.FOCUS_ACCESSIBILITY

    override fun handle(view: View, value: String?, data: JSONObject?) {
        view.focusAccessibility()
    }
}
