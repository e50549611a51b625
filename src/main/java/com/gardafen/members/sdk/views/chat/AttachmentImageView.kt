/*
 * Shows an image attachment with a caption below it inside a chat bubble. configureView stores the
 * controller, loads the image from the attachment URL and sets the caption. Tapping the view sends
 * the attachment's action to the controller. The controller must be stored before setImage runs,
 * because the image load takes its activity from it.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.views.TDTextView

class AttachmentImageView : LinearLayout, AttachmentBubble {

    private lateinit var controller: BaseViewController
    private var tvAttachmentDescription: TDTextView? = null

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        inflate(context, R.layout.gardafen_messaging_attachment_image, this)
    }

    override fun configureView(field: Field, chatMessage: ChatMessage, isUserMessage: Boolean, controller: BaseViewController) {
        this.controller = controller

        // The caption is right-aligned only for the user's own messages; other messages keep the
        // layout's own gravity.
        tvAttachmentDescription = findViewById(R.id.tvAttachmentDescription)!!
        if (isUserMessage) {
            tvAttachmentDescription?.gravity = Gravity.END
        }

        setImage(chatMessage.getAttachmentData()?.url)

        setImageDescription(chatMessage.getAttachmentData()?.description)

        setOnClickListener { controller.handleAction(chatMessage.getAttachmentData()?.action, null) }
    }

    private fun setImage(url: String?) {
        // No URL means no load, so the image view keeps whatever the layout gives it.
        url?.let {
            ImageLoader.loadImage(controller.mainAct, it, findViewById<ImageView>(R.id.ivAttachmentImage), null, false)
        }
    }

    private fun setImageDescription(description: String?) {
        tvAttachmentDescription?.let {
            TDFont.setFont(it, TDFonts.regularFont())
            it.text = description
        }
    }
}
