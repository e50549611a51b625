/*
 * Applies a message-room response to the message room controller found in the main navigation
 * stack. It then closes the modal unless the response says not to.
 */
package com.gardafen.members.sdk.action.completion

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.MessageRoomViewController
import com.gardafen.members.sdk.utils.extensions.findInstanceOrNull
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import org.json.JSONObject

class MessageRoomActionCompletionHandler(private val responseJSON: JSONObject,
                                         private val vcDataProvider: IVCDataProvider) : IActionCompletionHandler{

    private val mainAct: MainActivity
        get() = vcDataProvider.mainAct

    companion object{
        private const val CLOSE_MODAL_KEY = "close_modal"
    }

    override fun handleActionCompletion(): Boolean {
        // Returns false with no side effects when no message room controller is on the stack.
        val messageRoomFragment = mainAct.navigationController.controllers.findInstanceOrNull(MessageRoomViewController::class.java)
           ?: return false

        messageRoomFragment.updateMessagesState(responseJSON)
        messageRoomFragment.handleFetchAction(responseJSON)
        // A missing close_modal key counts as true; the return value reports whether the modal was
        // hidden.
        val closeModal = responseJSON.optBoolean(CLOSE_MODAL_KEY, true)
        if (closeModal) {
            mainAct.navigationController.hideModalScreen()
        }
        return closeModal
    }
}
