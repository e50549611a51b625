/*
 * Builds the chat bubble view for one message field and inserts it into a parent view group at a
 * given position. A system-message option in the field's params picks a text bubble first.
 * Otherwise the type of the field's attachment object picks a document, image preview or plain
 * text bubble. The chosen view is added through UIFactory helpers, and field layout params are
 * applied only when the parent is a constraint layout.
 */
package com.gardafen.members.sdk.utils.factory

import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.chat.MessagingBubbleImage
import com.gardafen.members.sdk.views.chat.MessagingBubbleOther
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.members.sdk.views.chat.TextChatBubbleMessaging

import org.json.JSONObject

class MessageViewFactory {
    companion object {
        const val TYPE = "messageRoomBubble"

        const val PARTICIPANT_KEY = "participant"

        private val SYSTEM_MESSAGE_PARAMS = arrayOf(
            "TDFieldOptionMessagingAutoResponse",
            "TDFieldOptionMessagingActionList",
            "TDFieldOptionMessagingSystem"
        )

        fun createMessageBubble(
            activity: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            controller: BaseViewController
        ): Boolean {
            val attachment = Misc.fieldDataObject(field, "attachment")
            val view: FrameLayout
            // System messages take precedence; otherwise the attachment type picks the bubble
            when {
                checkIsSystemMessage(field.params) -> view = MessagingBubbleText(activity, field, controller)
                // Example: attachment {"type":"preview"} gives MessagingBubbleImage, while
                // {"type":"video"} or an attachment without a type falls through to the plain text
                // bubble.
                attachment is JSONObject && attachment.has("type") ->  when (attachment.optString("type")) {
                    "document" -> view = MessagingBubbleOther(activity, field, controller)
                    "preview" -> view = MessagingBubbleImage(activity, field, controller)
                    else -> view = TextChatBubbleMessaging(activity, field, controller)
                }
                else -> view = TextChatBubbleMessaging(activity,field,controller)
            }
            UIFactory.Helpers.addToRootView(view, root, position)

            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            }
            // Returns true on every path, so no case reports failure.
            return true
        }

        private fun checkIsSystemMessage(params: ArrayList<String>): Boolean {
            // True when params holds at least one of the three system options; the order and
            // repeats of entries in params do not matter.
            return SYSTEM_MESSAGE_PARAMS.intersect(params).isNotEmpty()
        }
    }
}
