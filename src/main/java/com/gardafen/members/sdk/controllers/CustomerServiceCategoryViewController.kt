/*
 * Lets the user pick a customer service category and passes the choice to the message room screen.
 * Setup disables the confirm button until the radio group has a selection. On confirm,
 * handleAction validates when the action asks for it, reads the selected category name and gives
 * it to the first MessageRoomViewController on the navigation stack. It then continues to the base
 * handling.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormRadioButtons
import com.gardafen.members.sdk.views.RadioSelectionChangeListener

class CustomerServiceCategoryViewController : BaseViewController() {
    companion object {
        const val NAME = "CustomerServiceCategoryViewController"
        private const val CONFIRM_BUTTON_NAME = "confirm_button"
        private const val CATEGORIES_NAME = "categories"
    }

    override fun setupScreenWithData(screen: Screen?) {
        super.setupScreenWithData(screen)
        // If either field is missing or has another type, setup stops here with no listener
        // attached, so the button keeps its default state.
        val button = fields[CONFIRM_BUTTON_NAME] as? CallToActionButton ?: return
        val categories = fields[CATEGORIES_NAME] as? FormRadioButtons ?: return
        button.isEnabled = false
        categories.setSelectionChangeListener(object : RadioSelectionChangeListener {
            override fun onSelectionChanged() {
                // This is checked again on every change, so clearing the selection disables the
                // button once more.
                button.isEnabled = categories.selectedFieldName != null
            }
        })
    }

    override fun handleAction(action: Action?, field: Field?) {
        if (field?.name == CONFIRM_BUTTON_NAME) {
            if (action != null && action.needsValidation) {
                // A non-null result is an error message; it is shown and handling stops before the
                // base handler runs.
                validateFieldCompletion(field)?.let {
                    navigationController.showError(it)
                    return
                }
            }
            val categories = fields[CATEGORIES_NAME] as? FormRadioButtons ?: return
            // A missing group or an empty selection ends handling here, so the base handleAction
            // is skipped as well.
            val selectedCategoryName = categories.selectedFieldName ?: return
            val messageRoomViewController = mainAct.navigationController.controllers.filterIsInstance(MessageRoomViewController::class.java).firstOrNull()
            // With no message room on the stack the choice is dropped, but the base action still
            // runs.
            messageRoomViewController?.onCustomerServiceCategorySelected(selectedCategoryName)
        }
        // Every other field reaches this line, and so does the confirm button after its category
        // has been passed on.
        super.handleAction(action, field)
    }

}
