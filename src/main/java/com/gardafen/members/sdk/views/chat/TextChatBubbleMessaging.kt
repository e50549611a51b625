/*
 * Shows one text message as a chat bubble in a message room. It reuses ChatBubble's drawing and
 * supplies its own timestamp keys, pattern and margins. Callers use showForMessageRoom, which
 * reformats or hides the timestamp before show runs, then sets equal top and bottom margins.
 * Avatars come through setAvatarImage: a participant's URL is loaded into the icon. When there is
 * no URL or loading fails, an initials view is added in the icon's slot instead.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.View

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.utils.formatDateForMessageRoom
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.TdAvatarInitials

/**
 * The context must be a MainActivity and the controller an IFieldControllerActions; otherwise
 * either cast throws ClassCastException.
 */
class TextChatBubbleMessaging(context: Context, field: Field, controller: BaseViewController) :
    ChatBubble(context as MainActivity, field, controller as IFieldControllerActions), MessagingBubble {

    override val chatMessage: ChatMessage = ChatMessage(field)

    private var initialsTV: TDTextView? = null

    override val viewField: Field
        get() = getField()

    protected override fun getTimestampColorKey(): String = "timestampLabelColor"

    protected override fun getTimestampKey(): String = "bubbleTimestamp"

    protected override fun getTimestampPattern(): String = "YYYY-MM-dd'T'HH:mm:ssZ"

    /**
     * The bubble frame ends below the label plus the icon margin. A top margin of 8, a measured
     * height of 40 and an icon margin of 4 give 52, so the label must already be measured.
     */
    protected override fun getBubbleFrameBottom(): Float =
        (labelLayoutParams.topMargin + label.measuredHeight + ChatBubble.getIconMargin()).toFloat()

    fun showForMessageRoom(displayTimestamp: Boolean = true) {
        setMessageRoomTimestamp(displayTimestamp)
        show(null)
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        setLayoutParams(layoutParams)
    }

    override fun setAvatarImage(participant: ChatParticipant?) {
        val avatarUrl = participant?.avatarUrl
        // The literal string "null" is handled the same as a missing URL.
        if (avatarUrl == null || avatarUrl == "null") {
            displayInitialsView(participant)
        } else {
            loadImage(avatarUrl, object : OnFailListener {
                override fun onFailure() {
                    displayInitialsView(participant)
                }
            }, false)
        }
        // Runs on every path and sets the icon's bottom margin. The initials view shares the same
        // params object, so it gets this margin too.
        displayImage()
    }

    override fun setAvatarImage(fileName: String) {
        icon.loadStaticImage(context.getDrawableIdByName(fileName))
    }

    protected override fun getTimestampLabelMargin(): Int = 0

    private fun setMessageRoomTimestamp(displayTimestamp: Boolean = true) {
        if (!displayTimestamp) {
            // Invisible rather than gone keeps the label's space in the layout
            timeStampLabel.visibility = View.INVISIBLE
            return
        }

        // Reformats the label's current text with the timestamp pattern. The result also goes to
        // the accessibility delegate, so the spoken time matches the shown one.
        val timestamp = formatDateForMessageRoom(timeStampLabel.text.toString(), timestampPattern)
        timeStampLabel.text = timestamp
        timestampLabelLayoutParams.bottomMargin = 0
        timeStampLabel.layoutParams = timestampLabelLayoutParams
        messageBubbleAccessibilityDelegate.timestamp = timestamp
    }

    private fun displayInitialsView(participant: ChatParticipant?) {
        initialsTV = TdAvatarInitials(context, null).apply {
            this.layoutParams = iconLayoutParams
            setInitials(participant)
            this@TextChatBubbleMessaging.addView(this)
        }
        icon.visibility = View.INVISIBLE
    }

    private fun displayImage() {
        iconLayoutParams.bottomMargin = ChatBubble.getIconMargin()
        icon.layoutParams = iconLayoutParams
    }
}
