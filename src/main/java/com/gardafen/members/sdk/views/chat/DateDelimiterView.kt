/*
 * Shows a date separator between chat messages as a centred text label, with the behaviour of the
 * form text label it extends. The companion's create builds the view and asks the UI factory
 * helper to insert it into root at the given position. It then applies the field's layout
 * parameters and returns whether the insert succeeded.
 */
package com.gardafen.members.sdk.views.chat

import android.view.Gravity
import android.view.ViewGroup
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.views.FormTextLabelTextView

class DateDelimiterView(context: ActivityBase, field: Field, controllerActions: IFieldControllerActions) :
    FormTextLabelTextView(context, field, controllerActions) {

    init {
        gravity = Gravity.CENTER
        // Top and bottom padding both use the half-horizontal-margin dimension, and start and end
        // padding stay zero, so the label's vertical space is symmetric.
        setPaddingRelative(0, context.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin), 0, context.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin))
    }

    companion object {

        const val TYPE = "dateDelimiter"

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions) : Boolean {
            val view = DateDelimiterView(context, field, controllerActions)
            val added = UIFactory.Helpers.addFieldWithParams(context, root, position, view, field)
            // The layout step runs after the add call, and its outcome does not change the
            // returned Boolean, which comes only from addFieldWithParams.
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return added
        }
    }
}
