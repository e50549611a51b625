/*
 * Shows a file attachment in a chat bubble as one horizontal row: a two-line text description
 * (name, then extension and size) and a download icon. The constructor inflates the text layout,
 * and configureView then fills the text and adds the icon. The icon goes before the text for the
 * user's own messages and after it for others. configureView must run before anything else reads
 * the lateinit fields, because the description builder reads both the stored message and the
 * stored field.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.format
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.views.TDTextView

class AttachmentDocumentView : LinearLayout, AttachmentBubble {

    /**
     * Set only by configureView; setOtherDescription reads its text color, so it must be assigned
     * first.
     */
    private lateinit var field: Field
    private lateinit var chatMessage: ChatMessage
    /**
     * Picks which side of the description the download icon goes on.
     */
    private var isUserMessage = false

    /**
     * Takes null attrs when built in code (MessagingBubbleText does so).
     */
    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        inflate(context, R.layout.gardafen_messaging_attachment_other_content, this)

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Only the horizontal padding is replaced; the vertical padding stays as the layout gives
        // it.
        val margin = resources.getDimension(R.dimen.gardafen_general_horizontal_margin).toInt()
        setPadding(margin, paddingTop, margin, paddingBottom)
    }

    override fun configureView(field: Field, chatMessage: ChatMessage, isUserMessage: Boolean, controller: BaseViewController) {
        // The three fields are stored before the helpers run, because setOtherDescription,
        // buildOtherDescription and configureDownloadImage read them rather than taking them as
        // parameters.
        this.field = field
        this.chatMessage = chatMessage
        this.isUserMessage = isUserMessage

        setOtherDescription(chatMessage.getAttachmentData()?.description)
        configureDownloadImage()

        // The action is looked up when the row is tapped, not when configureView runs.
        setOnClickListener { controller.handleAction(chatMessage.getAttachmentData()?.action, null) }
    }

    private fun configureDownloadImage() {
        val downloadImg = ImageView(context)
        val margin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        downloadImg.setImageResource(R.drawable.ic_download_file)
        val padding = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        downloadImg.setPadding(padding, padding, padding, padding)
        downloadImg.setBackgroundResource(R.drawable.gardafen_bg_stroke_black)

        val downloadLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var downloadPosition = 0
        // For the user's own messages the icon goes at index 0, before the text, with its gap on
        // the end side. For others it is appended after the text, with its gap on the start side,
        // so the gap always faces the text.
        if (isUserMessage) {
            downloadLayoutParams.marginEnd = margin
        } else {
            downloadPosition = childCount // placed after the text description
            downloadLayoutParams.marginStart = margin
        }
        downloadImg.layoutParams = downloadLayoutParams
        addView(downloadImg, downloadPosition)
    }

    private fun setOtherDescription(description: String?) {
        // The `!!` throws if the inflated layout lacks this id.
        val tvOtherDescription = findViewById<TDTextView>(R.id.tvAttachmentOtherDescription)!!
        TDFont.setFont(tvOtherDescription, TDFonts.regularFont())
        tvOtherDescription.setTextColor(ColorUtils.colorForColorString(context, field.textColor))
        tvOtherDescription.text = buildOtherDescription(description)
    }

    /**
     * Builds two lines, such as "Report\npdf | 2.5MB". A null description or extension is left
     * empty.
     */
    private fun buildOtherDescription(description: String?): String {
        val fileType = chatMessage.getAttachmentData()?.attachmentExtension
        val builder = StringBuilder()
        builder.append(description ?: "")
        builder.append("\n")
        builder.append(fileType ?: "")
        val fileSize = chatMessage.getAttachmentData()?.fileSize
        // A null or zero size leaves out the size part. For example, a null description, extension
        // "pdf" and size 0.0 give "\npdf".
        if (fileSize != null && fileSize > 0.0) {
            builder.append(" | ")
            builder.append(fileSize.format(1))
            builder.append("MB".localized())
        }
        return builder.toString()
    }
}
