/*
 * A blank view that fills a field's slot in a layout. It registers itself as the field's view and
 * passes clicks on to the field's click listener. Every FieldValueHandler call returns no value
 * and no bottom margin, or does nothing.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler

class ContainerSpacer(context: Context, val tdField: Field) : View(context),
        FieldValueHandler {

    companion object {
        var TYPE = "containerSpacer"

        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            ContainerSpacer(context, field).let {
                UIFactory.Helpers.addToRootView(it, root, position)
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    init {
        // Links the field back to this view, so code that holds the field can reach it.
        tdField.view = this
        setOnClickListener {
            // When the field has no listener, clicks are ignored.
            if (field.clickActionListener != null) {
                field.clickActionListener.onFieldClicked(field)
            }
        }
    }

    override fun getField(): Field = tdField

    override fun conditionalFieldAction() {
    }

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any?) {
        // Field values are ignored by Spacer.
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun onConfigurationChanged() {}
}
