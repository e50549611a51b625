/*
 * When the screen is set up, fills a provider name into the message of each pushAlert field. After
 * a successful action, it removes the matching profile from the care team list. Setup copies the
 * request parameters into each such field's action data and then fills the stored message
 * template. The success path finds the list controller on the navigation stack and calls
 * removeProfile with that controller's selected row index.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.Screen

class CareTeamProfileDetailController : DetailViewController() {
    companion object {
        const val NAME = "CareTeamProfileDetailController"
        private const val PUSH_ALERT_ACTION_TYPE = "pushAlert"
        private const val MESSAGE_TEXT_KEY = "message_text"
        private const val MESSAGE_TEXT_TEMPLATE_KEY = "message_text_template"
        private const val PROVIDER_NAME_KEY = "provider_name"
    }

    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)
        // Fields with no action, or with an action of another type, are left untouched.
        val pushAlertFields = screen.fields.filter { it?.action?.type == PUSH_ALERT_ACTION_TYPE }
        for (pushAlertField in pushAlertFields) {
            val jsonData = pushAlertField.action.data
            val params = urlRequest.params
            // A request parameter replaces any same-named key already in the action data,
            // provider_name included.
            for (key in params.keys) {
                jsonData.put(key, params[key])
            }

            // The screen is the cached one that the next profile is built from, so the template is
            // kept on its field and each profile fills it afresh.
            val messageText = pushAlertField.data.getOrPut(MESSAGE_TEXT_TEMPLATE_KEY) { jsonData.optString(MESSAGE_TEXT_KEY) } as String
            val providerName = jsonData.optString(PROVIDER_NAME_KEY)

            // Fill the provider name into the message template
            if (messageText.isNotBlank() && providerName.isNotBlank()) {
                // Every occurrence is replaced; for example, template "Contact {{provider_name}}"
                // with provider "Clinic A" becomes "Contact Clinic A".
                val messageTextWithProviderName = messageText.replace("{{provider_name}}", providerName)
                jsonData.put(MESSAGE_TEXT_KEY, messageTextWithProviderName)
            }
        }
    }

    override fun actionSuccessCompletion(responseHandler: URLResponse) {
        super.actionSuccessCompletion(responseHandler)
        // Only the first list controller found is used, and nothing is removed when none is on the
        // stack.
        val controller = navigationController.controllers.firstOrNull {
            it is CareTeamMembersListController
        }
        if (controller is CareTeamMembersListController) {
            // The index comes from the list controller's selectedRow, so that row is the one
            // removed.
            controller.removeProfile(controller.selectedRow.rowData.rowIndex)
        }
    }
}
