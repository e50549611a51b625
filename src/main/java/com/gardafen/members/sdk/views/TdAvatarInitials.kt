package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.utils.ColorUtils

/**
 * A round avatar stamp showing a person's initials, used where no avatar image can be shown. The
 * circle takes the avatar colour and the letters the avatar text colour; an empty colour keeps
 * the default.
 */
class TdAvatarInitials(context: Context, attrs: AttributeSet?) : TDTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setSingleLine(true)
    }

    fun setInitials(participant: ChatParticipant?) {
        setInitials(participant?.name, participant?.avatarColor ?: "", participant?.avatarTextColor ?: "")
    }

    fun setInitials(name: String?, avatarColor: String, avatarTextColor: String) {
        // The first letter of the first and of the last word, e.g. "Ada Mary Lovelace" gives "AL".
        val words = name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
        text = when {
            words.isEmpty() -> ""
            words.size == 1 -> words[0].take(1).uppercase()
            else -> (words.first().take(1) + words.last().take(1)).uppercase()
        }
        contentDescription = name
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (avatarColor.isNotEmpty()) {
                setColor(ColorUtils.colorForColorString(context, avatarColor))
            }
        }
        if (avatarTextColor.isNotEmpty()) {
            setTextColor(ColorUtils.colorForColorString(context, avatarTextColor))
        }
    }
}
