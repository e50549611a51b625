/*
 * Builds a chat bubble that shows a single attachment image. After the base bubble is configured,
 * it reveals the attachment image view and gives it a two-colour background tint. The tint is
 * built from the palette background and a highlighted variant of it. The view then receives the
 * field, message, sender side, controller and colours to set itself up, and finally its accessible
 * description comes from the sender name and timestamp.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.View
import com.gardafen.graphics.highlightColor
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.createColorStateList
import com.gardafen.members.sdk.utils.colormanager.ColorManager

/**
 * Extension of the MessagingBubble class to receive a field and configure itself accordingly.
 * A preview bubble only contains one image in it.
 */
class MessagingBubblePreview(
        context: Context,
        field: Field,
        colorManager: ColorManager,
        controller: BaseViewController
) : BaseMessagingBubble(context, field, colorManager, controller), MessagingBubble {

    override fun configureView() {
        super.configureView()

        findViewById<AttachmentImageView>(R.id.layoutAttachmentImage)!!.apply {
            visibility = View.VISIBLE

            // Setup "clickability"
            val bgColor = colorManager.getColorByName(PaletteValues.BACKGROUND)
            backgroundTintList = createColorStateList(bgColor, highlightColor(bgColor, 0.8f))
            // Turns off the platform's default focus highlight, leaving the tint list as the only
            // visual state change.
            isDefaultFocusHighlightEnabled = false

            // Inside apply, this five-argument call is the image view's own setup, not a recursive
            // call to the bubble's parameterless configureView.
            configureView(field, chatMessage, isUserMessage(), controller, colorManager)

            // Setup accessibility
            setUpAccessibility(messageParticipant?.formattedName, formattedTimestamp)
        }
    }
}
