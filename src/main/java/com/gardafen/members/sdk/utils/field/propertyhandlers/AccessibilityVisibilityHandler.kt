/*
 * Applies the accessibility-visibility property to a view. The exact string "visible" restores the
 * view's accessibility mode and "hide" hides its descendants from accessibility. Any other value,
 * including null, only logs a warning and leaves the view unchanged.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.hideDescendantsFromAccessibility
import com.gardafen.members.sdk.utils.extensions.restoreAccessibilityMode
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class AccessibilityVisibilityHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.ACCESSIBILITY_VISIBILITY

    override fun handle(view: View, value: String?, data: JSONObject?) {
        // Matching is case-sensitive, so "Visible" goes to the warning branch.
        when {
            value == "visible" -> view.restoreAccessibilityMode()
            value == "hide" -> view.hideDescendantsFromAccessibility()
            else -> Logger.TDLogW(this, "Unknown accessibility visibility param: $value")
        }
    }
}
