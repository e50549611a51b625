/*
 * Renders a chat system message as centered text in a full-width row. It uses the field's text and
 * its text color, or gray when no color is given. It implements MessagingBubble with a ChatMessage
 * built from the field, but ignores both avatar setters because it shows no avatar.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.chat.MessagingBubble

/**
 * Android renderer of the Field element that represents a `systemServiceMessage`
 * message.
 *
 * - Displays system message provided as `text`
 */
class SystemServiceMessage(context: Context, field: Field) : AppCompatTextView(context), MessagingBubble {
  override val viewField: Field = field
  /**
   * Built once at construction, from the same field that supplies the text.
   */
  override val chatMessage: ChatMessage = ChatMessage(field)

  init {
    setUpView()
  }

  private fun setUpView() {
    text = viewField.text
    setTextColor(
        ColorUtils.colorForColorString(context, viewField.textColor ?: "gray")
    )
    textAlignment = TEXT_ALIGNMENT_CENTER
    TDFont.setFont(this, TDFonts.regularFont())
    gravity = Gravity.CENTER
    setUpLayoutParams()
  }

  private fun setUpLayoutParams() {
    val createLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // getDimension gives pixels as a float, and toInt drops the fraction. The same side margin is
    // used at start and end, and the same value above and below.
    val sideMargin = context.resources.getDimension(R.dimen.gardafen_system_message_start_end_margin).toInt()
    val topBottomMargin = context.resources.getDimension(R.dimen.gardafen_system_message_top_bottom_margin).toInt()
    createLayoutParams.marginStart = sideMargin
    createLayoutParams.marginEnd = sideMargin
    createLayoutParams.topMargin = topBottomMargin
    createLayoutParams.bottomMargin = topBottomMargin
    layoutParams = createLayoutParams
  }

  companion object Factory {
    /**
     * Type of the <field>
     */
    const val TYPE = "systemServiceMessage"

    /**
     * Creates a SystemServiceMessage and appends it to the root view.
     */
    fun create(context: Context, root: ViewGroup, field: Field): Boolean {
      // The view is always appended after the root's current children. field.view is set only
      // here, not in the constructor, so an instance constructed directly leaves it unset.
      SystemServiceMessage(context, field).also {
        UIFactory.Helpers.addToRootView(it, root, root.childCount)
        field.view = it
      }
      return true
    }
  }

  override fun setAvatarImage(participant: ChatParticipant?) {
  }

  override fun setAvatarImage(fileName: String) {
  }
}
