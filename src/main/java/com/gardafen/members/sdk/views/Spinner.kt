/*
 * Shows a horizontally centered progress spinner as a form field that holds no value and ignores
 * value, condition and configuration calls. Its square size is set when it is attached to a
 * window, since its layout params are read at that point.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner

/**
 * The Spinner FieldView element is a centered progress spinner.
 */
class Spinner(
    context: Context,
    private val field: Field,
    val controller: IFieldControllerActions
) : TDProgressSpinner(context), FieldValueHandler {

    init {
        field.view = this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Width and height both use the gardafen_general_spinner_size dimension. Field layout
        // params are then reapplied, and in a LinearLayout parent the spinner is centered
        // horizontally.
        val spinnerSizePx = sizePx(context)
        layoutParams.width = spinnerSizePx
        layoutParams.height = spinnerSizePx
        UIFactory.Helpers.applyFieldLayoutParams(context, field)
        (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun getField(): Field = field

    override fun getFieldValue(): Any? = null

    override fun conditionalFieldAction() {
    }

    override fun onConfigurationChanged() {
    }

    override fun getBottomMargin() = 0

    companion object {

        var TYPE: String = "spinner"

        fun sizePx(context: Context) =
            context.resources.getDimensionPixelSize(R.dimen.gardafen_general_spinner_size)

        fun create(
            context: Context,
            root: ViewGroup,
            field: Field,
            position: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {
            val spinner = Spinner(context, field, controllerActions)
            UIFactory.Helpers.addToRootView(spinner, root, position)
            // Unlike the other field views here, params are applied whatever the root type, and
            // are applied again on attach.
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return true
        }
    }
}
