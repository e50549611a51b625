/*
 * Chat bubble for document attachments: after the base setup it shows the attachment container and
 * tints it with the field colour. It then hands the field, message, sender side and controller to
 * the document view nested inside.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.ColorUtils

class MessagingBubbleOther(context: Context, field: Field, controller: BaseViewController) : BaseMessagingBubble(context, field, controller), MessagingBubble {

    override fun configureView() {
        super.configureView()

        val bkgdColor = ColorUtils.colorForColorString(context, field.color)
        val layoutAttachmentOther = findViewById<View>(R.id.layoutAttachmentOther)!!
        layoutAttachmentOther.visibility = View.VISIBLE
        layoutAttachmentOther.backgroundTintList = ColorStateList.valueOf(bkgdColor)
        // The document view is looked up inside the container, not across the whole bubble, and
        // each !! throws if its id is missing.
        findViewById<View>(R.id.layoutAttachmentOther)!!.findViewById<AttachmentDocumentView>(R.id.advMessageAttachment)!!.configureView(field, chatMessage, this.isUserMessage, controller)
    }
}
