/*
 * Chat bubble showing a photo with a caption. After the base setup it reveals and tints the image
 * area and aligns the caption to the end for the user's own messages. It loads the attachment URL,
 * sets the caption text and colour, and sends a tap on the bubble to the controller with the
 * attachment's action.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.views.TDTextView

class MessagingBubblePhoto(context: Context, field: Field, controller: BaseViewController) :
        BaseMessagingBubble(context, field, controller), MessagingBubble {

    override fun configureView() {
        super.configureView()

        findViewById<AttachmentImageView>(R.id.layoutAttachmentImage)!!.apply {
            this.visibility = View.VISIBLE
            val bkgdColor = ColorUtils.colorForColorString(this@MessagingBubblePhoto.context, this@MessagingBubblePhoto.field.color)
            this.backgroundTintList = ColorStateList.valueOf(bkgdColor)
        }

        // set description gravity to end, if user message
        if (this.isUserMessage) {
            findViewById<TDTextView>(R.id.tvAttachmentDescription)!!.gravity = Gravity.END
        }

        // Without attachment data or a URL no image load starts, but the caption is still set,
        // possibly to null.
        chatMessage.getAttachmentData()?.url?.let { setImage(it) }
        setImageDescription(chatMessage.getAttachmentData()?.description)

        setOnClickListener {
            // Attachment data is read again at tap time, and a missing action is still passed on
            // as null.
            controller.handleAction(chatMessage.getAttachmentData()?.action, null)
        }
    }

    // Loads the attachment image into the image view
    private fun setImage(photoURL: String?) {
        photoURL?.let {
            ImageLoader.loadImage(controller.mainAct, it, findViewById<ImageView>(R.id.ivAttachmentImage), null, false)
        }
    }

    private fun setImageDescription(description: String?) {
        this.findViewById<TDTextView>(R.id.tvAttachmentDescription)!!.run {
            TDFont.setFont(this, TDFonts.regularFont())
            text = description
            // A null or blank textColor leaves the caption's current colour unchanged.
            this@MessagingBubblePhoto.field.textColor?.let { colorString ->
                if (colorString.isNotBlank()) {
                    setTextColor(ColorUtils.colorForColorString(this@MessagingBubblePhoto.context, colorString))
                }
            }
        }
    }
}
