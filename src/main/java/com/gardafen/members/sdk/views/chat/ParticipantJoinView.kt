/*
 * Renders a notice that a chat participant joined, built from one Field. The constructor inflates
 * a fixed layout, fills the title and text from the field, and applies fonts and colors. When the
 * field data holds a participant object, it shows that participant's avatar image or an initials
 * stamp in the avatar's place. Callers go through the companion create, which builds the view and
 * inserts it into a parent. As a FieldValueHandler it holds no value: setting is ignored and
 * reading returns null.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.hasNoNullText
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.TdAvatarInitials

import org.json.JSONObject

class ParticipantJoinView(context: Context, private val tdField: Field) : FrameLayout(context), FieldValueHandler {

    private var avatarImage: AvatarView? = null
    /**
     * Stays null, like avatarImage, unless the field data's "participant" entry is a JSONObject.
     */
    var participant: ChatParticipant? = null

    companion object {

        const val TYPE = "participantJoin"

        /**
         * Adds the new view to root at position through UIFactory and returns that call's success
         * flag. The layout params step runs whether or not the add succeeded.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val view = ParticipantJoinView(context, field)
            val isSuccess = UIFactory.Helpers.addFieldWithParams(context, root, position, view, field)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return isSuccess
        }
    }

    init {
        tdField.view = this

        val layout = View.inflate(context, R.layout.gardafen_messaging_participant_join, this)
        val titleView = layout.findViewById<TDTextView>(R.id.participantJoinTitle)!!
        val textView = layout.findViewById<TDTextView>(R.id.participantJoinText)!!

        titleView.text = tdField.title
        textView.text = tdField.text

        TDFont.setFont(titleView, TDFonts.regularFont().withSmallBodySize(context))
        TDFont.setFont(textView, TDFonts.regularFont().withSmallBodySize(context))

        // Set text colors
        textView.setTextColor(ColorUtils.colorForColorString(context, tdField.textColor))

        // title_color is applied only when it is a String. Any other value, or no value, leaves
        // the title's existing color.
        val titleColor = Misc.fieldDataObject(tdField, "title_color")
        if (titleColor is String) {
            titleView.setTextColor(ColorUtils.colorForColorString(context, titleColor))
        }

        // Set the image
        val participantObject = Misc.fieldDataObject(tdField, "participant")

        if (participantObject is JSONObject) {

            val participant = ChatParticipant(participantObject)
            avatarImage = layout.findViewById(R.id.participantJoinAvatar)!!

            // A URL passing hasNoNullText goes to the avatar view; otherwise an initials stamp
            // takes the avatar's place.
            if (participant.avatarUrl.hasNoNullText()) {
                avatarImage?.setAvatarImage(participant)
            } else {
                avatarImage?.let { avatar ->
                    val joinRoot: ViewGroup = layout.findViewById(R.id.participant_join)!!
                    showInitials(joinRoot, avatar, participant)
                }
            }
            this.participant = participant
        }
        tdField.view = this
    }

    /**
     * Hides the avatar with GONE so it gives up its space, then inserts the stamp at the avatar's
     * former index so the stamp takes the same slot. For example, with the avatar at index 1, the
     * stamp goes to 1 and the avatar shifts to 2. The stamp is square, sized from a dimension
     * resource, and centered horizontally through LinearLayout params.
     */
    private fun showInitials(joinRoot: ViewGroup, avatar: AvatarView, participant: ChatParticipant) {
        val sizeInPixels = context.resources.getDimensionPixelSize(R.dimen.gardafen_alert_dialog_icon_size)
        val initialsStamp = TdAvatarInitials(context, null)
        initialsStamp.layoutParams = LinearLayout.LayoutParams(sizeInPixels, sizeInPixels)
        (initialsStamp.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        initialsStamp.setInitials(participant)
        avatar.visibility = View.GONE
        val position = joinRoot.indexOfChild(avatar)
        joinRoot.addView(initialsStamp, position)
    }

    override fun getBottomMargin(): Int = 0

    override fun getField(): Field = tdField

    /**
     * Any value passed here is dropped, so the view only ever shows what the field held at
     * construction.
     */
    override fun setFieldValue(value: Any?) {
        // Not implemented
    }

    override fun getFieldValue(): Void? = null

    override fun onConfigurationChanged() {
    }

    override fun conditionalFieldAction() {
    }
}
