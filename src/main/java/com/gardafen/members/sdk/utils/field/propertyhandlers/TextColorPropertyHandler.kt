/*
 * Sets the text color of a TextView, or of the label inside a FormTextLabel or CallToActionButton,
 * using a color string converted by ColorUtils.colorForColorString.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel

import org.json.JSONObject

class TextColorPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.TEXT_COLOR

    override fun handle(view: View, value: String?, data: JSONObject?) {
        // A null, empty or whitespace-only value leaves the color unchanged.
        if (value.isNullOrBlank()) return
        // The TextView case is checked first. Any other view type returns without a change.
        val textView = when (view) {
            is TextView -> view
            is FormTextLabel -> view.label
            is CallToActionButton -> view.label
            else -> return
        }
        // The context comes from the outer view, not from the label.
        val context = view.context ?: return
        textView.setTextColor(
            ColorUtils.colorForColorString(context, value))
    }
}
