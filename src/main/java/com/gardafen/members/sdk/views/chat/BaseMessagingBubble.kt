/*
 * Builds the shared frame of a chat bubble from a Field: the timestamp, the avatar, the side the
 * bubble sits on and accessibility. Construction runs in this order: property initializers, layout
 * setup, the configureView hook for subclasses, linking the field back to this view, then the
 * accessibility setup. The side comes from whether the field's params contain
 * "TDFieldOptionRight": such messages are the user's own, aligned to the end and shown without an
 * avatar. The context must be a MainActivity, or the cast in the constructor throws.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.formatDateForMessageRoom
import com.gardafen.members.sdk.views.WebImageView

/**
 *
 * Base class for each view being used to configure a chat bubble in the messaging room
 *
 */
open class BaseMessagingBubble(context: Context, val field: Field, val controller: BaseViewController) : FrameLayout(context as MainActivity), MessagingBubble {

    /**
     * Built from the field before init runs, because initView reads its timestamp data.
     */
    override val chatMessage = ChatMessage(field)

    override val viewField = field

    protected var isUserMessage: Boolean = false

    /**
     * Handed to the accessibility delegate once, at construction. A subclass must set it inside
     * configureView, because later changes never reach the delegate.
     */
    protected var numberOfActions: Int = 0
    protected var tvTimestamp: TextView? = null
    private lateinit var wivAttachmentAvatar: WebImageView

    init {
        initView()
        setUpAccessibility()
    }

    private fun initView() {
        inflate(context, R.layout.gardafen_messaging_bubble, this)
        // This flag decides the alignment, the avatar's visibility and the margins below.
        isUserMessage = field.params.contains("TDFieldOptionRight")

        val ts = formatDateForMessageRoom(chatMessage.data.timestamp, "YYYY-MM-dd'T'HH:mm:ssZ")
        setTimestamp(ts)

        val llContentContainer = findViewById<LinearLayout>(R.id.llAttachmentMainContainer)!!
        val llBubbleContainer = findViewById<LinearLayout>(R.id.llMessagingBubbleRoot)!!
        wivAttachmentAvatar = findViewById(R.id.wivAttachmentAvatar)!!
        val llParams = (llContentContainer.layoutParams as ViewGroup.MarginLayoutParams)

        val imgHorizontal = resources.getDimensionPixelSize(R.dimen.gardafen_attachment_margin)

        // The content margin sits on the side facing away from the bubble's alignment. For the
        // user's own messages it is the start margin, and for others the end margin, with the
        // avatar left visible.
        if (isUserMessage) {
            llBubbleContainer.gravity = Gravity.END
            llContentContainer.gravity = Gravity.END
            wivAttachmentAvatar.visibility = View.GONE
            llParams.marginStart = imgHorizontal
        } else {
            llContentContainer.gravity = Gravity.START
            llParams.marginEnd = imgHorizontal
        }

        // The hook runs inside the base class's initialization, so an override runs before its own
        // subclass's property initializers. It sees only base members and constructor parameters.
        configureView()

        // Set after configureView, so the field points at a fully configured bubble.
        field.view = this
    }

    open fun configureView() {
    }

    /**
     * The user's own messages hide the avatar, so a participant avatar is only set for others.
     */
    override fun setAvatarImage(participant: ChatParticipant?) {
        if (!isUserMessage) {
            findViewById<AvatarView>(R.id.llMessagingBubbleAvatar)!!.setAvatarImage(participant)
        }
    }

    /**
     * Unlike the participant overload, this one does not check isUserMessage.
     */
    override fun setAvatarImage(fileName: String) {
        wivAttachmentAvatar.loadStaticImage(context.getDrawableIdByName(fileName))
    }

    private fun setTimestamp(timestamp: String) {
        tvTimestamp = findViewById(R.id.tvMessagingBubbleTimestamp)!!
        tvTimestamp?.let {
            TDFont.setFont(it, TDFonts.chatBubbleTimestampFont())
            it.text = timestamp
            it.setTextColor(ColorUtils.colorForColorString(context, chatMessage.data.timestampTextColor))
        }
    }

    private fun setUpAccessibility() {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        // The timestamp is hidden as a separate accessibility item; its text is passed to the
        // delegate instead.
        val tvTimestamp = findViewById<TextView>(R.id.tvMessagingBubbleTimestamp)!!
        tvTimestamp.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        // The result is null when the entry is missing or is not a ChatParticipant, and the
        // delegate then gets a null name.
        val participant = field.data["participant"] as? ChatParticipant
        ViewCompat.setAccessibilityDelegate(this, MessageBubbleAccessibilityDelegate(
                this,
                field.text,
                participant?.name,
                numberOfActions,
                findViewById<TextView>(R.id.tvMessagingBubbleTimestamp)!!.text.toString()
        ))
    }
}
