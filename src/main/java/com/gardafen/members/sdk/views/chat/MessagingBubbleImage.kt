/*
 * Chat bubble for image attachments: after the base setup it shows the attachment image layout and
 * tints its background with the field colour. It then lets that view configure itself from the
 * field, the message, which side sent it, and the controller.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.ColorUtils

class MessagingBubbleImage(context: Context, field: Field, controller: BaseViewController) :
    BaseMessagingBubble(context, field, controller), MessagingBubble {

    override fun configureView() {
        super.configureView()

        // The !! makes inflation without layoutAttachmentImage throw here.
        val layoutAttachment = findViewById<AttachmentImageView>(R.id.layoutAttachmentImage)!!
        layoutAttachment.visibility = View.VISIBLE

        val bkgdColor = ColorUtils.colorForColorString(context, field.color)
        layoutAttachment.backgroundTintList = ColorStateList.valueOf(bkgdColor)
        layoutAttachment.configureView(field, chatMessage, isUserMessage, controller)
    }

}
