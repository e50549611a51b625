/*
 * Shows a chat participant's avatar in two stacked views: a web image and an initials label. With
 * no participant it shows a fixed logo. With no usable URL, or when the URL fails to load, it
 * hides the image and shows the participant's initials instead. Each of the three constructors
 * inflates the same layout, so the views exist whichever constructor is used.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView

class AvatarView : FrameLayout {
    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.gardafen_messaging_avatar, this)
    }
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        View.inflate(getContext(), R.layout.gardafen_messaging_avatar, this)
    }
    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle) {
        View.inflate(getContext(), R.layout.gardafen_messaging_avatar, this)
    }

    fun setAvatarImage(participant: ChatParticipant?) {
        val avatarView = findViewById<WebImageView>(R.id.wivAttachmentAvatar)!!

        if (participant == null) {
            avatarView.loadStaticImage(R.drawable.ic_chat_td_logo)
            return
        }

        // Hiding the image with INVISIBLE rather than GONE keeps its space in the frame, so the
        // initials take its place without shifting the layout.
        val onAvatarError: (ChatParticipant) -> Unit = { chatParticipant: ChatParticipant ->
            val tvInitials =  findViewById<TdAvatarInitials>(R.id.tdTvInitials)!!
            tvInitials.visibility = View.VISIBLE
            avatarView.visibility = View.INVISIBLE
            tvInitials.setInitials(chatParticipant)
        }

        when (val avatarImageUrl = participant.avatarUrl) {
            // A missing URL and the literal text "null" are both treated as having no avatar, and
            // go straight to initials.
            null, "null" -> onAvatarError(participant)
            else -> {
                avatarView.loadImageWithUrl(avatarImageUrl, object : OnFailListener {
                    override fun onFailure() {
                        // A failed load also falls back to initials, so the participant is always
                        // shown even when the URL is unusable.
                        onAvatarError(participant)
                    }
                }, false)
            }
        }
    }

    /**
     * Loads a bundled drawable into the image view and leaves the initials label as it is.
     */
    fun loadStaticImage(resId: Int) {
        findViewById<WebImageView>(R.id.wivAttachmentAvatar)!!.loadStaticImage(resId)
    }
}
