/*
 * Shows a field's options as mutually exclusive radio-style buttons and reports the chosen option
 * as the field's value. Each option gets a CheckBoxFieldButton in radio mode. When one is
 * selected, every other checked button is cleared, the base container handles the selection, and
 * then the optional RadioSelectionChangeListener is told.
 */
package com.gardafen.members.sdk.views

import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.ui.UIFactory

class FormRadioButtons(
    activity: MainActivity,
    controller: IFieldControllerActions,
    field: Field
) : FormCheckboxContainer(activity, field, controller) {

    private var selectionChangeListener: RadioSelectionChangeListener? = null

    /**
     * This is null while no option is checked, and isValid relies on that.
     */
    override fun getFieldValue(): String? = selectedFieldOption?.value

    val selectedFieldName: String?
        get() = selectedFieldOption?.name

    /**
     * Walks the options in list order and returns the first whose view is a checked
     * CheckBoxFieldButton. Options with no view or another view type are skipped.
     */
    private val selectedFieldOption: FieldOption?
        get() {
            for (fieldOption in getField().options) {
                val checkboxButton = fieldOption.view
                if (checkboxButton is CheckBoxFieldButton && checkboxButton.isChecked) {
                    return fieldOption
                }
            }

            return null
        }

    override fun isValid(): Boolean = fieldValue != null

    override fun createOptionView(fo: FieldOption): CheckBoxFieldButton {
        return CheckBoxFieldButton(            this,             activity,
            controller,             fo,             CheckBoxFieldButton.Mode.MODE_RADIOBUTTON
        )
    }

    /**
     * The identity check (!==) leaves the tapped button alone, so only it can remain checked. The
     * listener is called only after super has handled the selection.
     */
    override fun didSelectCheckbox(button: CheckBoxFieldButton) {
        for (fieldOption in field.options) {
            val checkboxButton = fieldOption.view
            if (checkboxButton is CheckBoxFieldButton && checkboxButton !== button) {
                if (checkboxButton.isChecked) {
                    checkboxButton.isChecked = false
                }
            }
        }

        super.didSelectCheckbox(button)
        if (selectionChangeListener != null) {
            selectionChangeListener!!.onSelectionChanged()
        }
    }

    fun setSelectionChangeListener(selectionChangeListener: RadioSelectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener
    }

    companion object {

        var TYPE = "formRadioButtons"

        fun create(
            context: MainActivity,
            root: ViewGroup,
            field: Field,
            position: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {
            val view = FormRadioButtons(context, controllerActions, field)
            UIFactory.Helpers.addToRootView(view, root, position)
            // Layout params are applied only for a ConstraintLayout root. The view is added either
            // way, and create always returns true.
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

}
