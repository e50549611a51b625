/*
 * Renders a chat text bubble: the message text, optionally parsed as HTML, followed by one
 * tappable action row per action entry in the chat message data, plus an optional document or
 * preview attachment inserted above the text. configureView builds everything once, and each
 * action row is a TDTextView whose tag holds a Pair of its Action and current enabled flag. The
 * public enable/disable and updateMessage methods only rewrite that tag and re-render the row's
 * colours. They never add or remove rows. Click handling and accessibility read the enabled flag
 * from the tag at the moment they run, so every state change goes through setActionEnabled.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.TooltipManager
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.views.TDTextView
import org.json.JSONObject

/**
 * Message bubble that will be used for text messages
 */
class MessagingBubbleText(context: Context, field: Field, controller: BaseViewController) : BaseMessagingBubble(context, field, controller), MessagingBubble {

    /**
     * Both the action rows and the attachment are added to this view's parent, so configureView
     * must find it before handleActions and handleAttachment run.
     */
    private var tvTextBubbleText: TextView? = null
    private var actionClickListener: ((Action) -> Unit)? = null

    private var tooltipManager: TooltipManager? = null
    /**
     * Holds the rows in the same order as getActionsData(), which setActionEnabled relies on when
     * it looks up the data entry by index.
     */
    private var actionsList: MutableList<TDTextView>? = null

    override fun configureView() {
        super.configureView()

        // Only text bubbles use this section of the shared bubble layout.
        findViewById<ViewGroup>(R.id.layoutText)!!.visibility = View.VISIBLE

        tvTextBubbleText = findViewById<TextView>(R.id.tvTextBubbleText)?.also {
            it.text = if (field.params.contains("TDFieldOptionHTML")) {
                HtmlCompat.fromHtml(field.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                field.text
            }
            it.setTextColor(ContextCompat.getColor(context, R.color.messaging_black))
        }
        TDFont.setFont(tvTextBubbleText, TDFonts.regularFont())

        // auto responses will have no timestamp so we need change the margin of the root avater layout in order to align the message to the bottom
        if (field.params.contains("TDFieldOptionMessagingAutoResponse")) {
            // Without a timestamp, a zero bottom margin on the avatar root keeps the bubble
            // aligned to the bottom.
            tvTimestamp?.visibility = View.GONE
            val messagingBubbleAvatarRoot = findViewById<FrameLayout>(R.id.llMessagingBubbleAvatarRoot)!!
            (messagingBubbleAvatarRoot.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
        }

        handleActions()
        handleAttachment()
    }

    private fun handleActions() {
        // This list is reset before the rows are built, because createActionText appends each new
        // row to it.
        actionsList = mutableListOf()
        chatMessage.data.getActionsData()?.let { chatActionDataList -> chatActionDataList.forEach { createAction(it) } }
        // This is zero when the message carries no action data.
        numberOfActions = actionsList?.size ?: 0
    }


    private fun createAction(chatActionData: ChatActionData) {
        val actionSeparator = createActionSeparator()
        val actionText = createActionText(chatActionData)
        (tvTextBubbleText?.parent as? ViewGroup)?.apply {
            // The separator is added before each row, so every action, including the first, sits
            // under a line. Rows are added only if the text view has a ViewGroup parent.
            addView(actionSeparator)
            addView(actionText)
        }
    }


    fun disableActionByDataFlag() {
        actionsList?.forEachIndexed { index, actionView ->
            if ((actionView.tag as? Pair<Action, Boolean>)?.first?.data?.optBoolean(SHOULD_DISABLE_ACTION_KEY) == true) {
                setActionEnabled(actionView, index, false)
            }
        }
    }

    fun disableActionsSafeFor(safeActionTypes: Array<out String>) {
        actionsList?.forEachIndexed { index, actionView ->
            if ((actionView.tag as? Pair<Action, Boolean>)?.first?.type !in safeActionTypes) {
                setActionEnabled(actionView, index, false)
            }
        }
    }

    fun disableActions() = setAllActionsEnabled(false)
    fun enableActions() = setAllActionsEnabled(true)

    /**
     * Only the enabled state of existing rows changes here. Extra or missing actions in newMessage
     * are ignored.
     */
    fun updateMessage(newMessage: ChatMessage) {
        newMessage.data.getActionsData()?.let(::updateActions)
    }

    private fun updateActions(actionList: List<ChatActionData>) {
        actionList.forEach { chatActionData ->
            actionsList?.forEachIndexed { index, textField ->
                if (isImplementedBy(chatActionData, textField)) {
                    setActionEnabled(textField, index, chatActionData.isEnabled ?: true)
                }
            }
        }
    }

    private fun isImplementedBy(chatActionData: ChatActionData, actionView: TextView): Boolean {
        // A blank or missing action text on either side never matches.
        val dataActionText = chatActionData.actionText?.takeIf { it.isNotBlank() } ?: return false
        val dataActionValue = chatActionData.action?.value?.takeIf { it.isNotBlank() }
        val viewActionText = actionView.text?.takeIf { it.isNotBlank() } ?: return false
        val viewActionValue = (actionView.tag as? Pair<Action, Boolean>)?.first?.value?.takeIf { it.isNotBlank() }
        // Containment is used because the row text also includes the message text. For example,
        // the row "Hi\nPay" contains "Pay". Values match when equal, and also when both are blank
        // or null.
        return viewActionText.contains(dataActionText) && viewActionValue == dataActionValue
    }

    private fun setAllActionsEnabled(isEnabled: Boolean) {
        actionsList?.forEachIndexed { index, textField ->
            setActionEnabled(textField, index, isEnabled)
        }
    }

    private fun setActionEnabled(actionView: TDTextView, index: Int, isEnabled: Boolean) {
        // The Action stays in the tag and only the flag changes, so the click listener sees the
        // new state on its next tap.
        actionView.tag = (actionView.tag as? Pair<Action, Boolean>)?.first to isEnabled
        chatMessage.data.getActionsData()?.also { chatActionDataList ->
            actionView.text = getSpanText(chatActionDataList[index], isEnabled)
        }
    }

    private fun createActionText(chatActionData: ChatActionData): TDTextView {
        val padding = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        // A missing isEnabled makes a new row start disabled.
        val isEnabled = chatActionData.isEnabled ?: false
        return TDTextView(context, null).apply {
            if (chatActionData.action != null) {
                setOnClickListener {
                    // The state is read from the tag on each tap, not from the captured value
                    // above, so later enable or disable calls take effect.
                    val isEnabled = (it.tag as? Pair<Action, Boolean>)?.second ?: false

                    if (isEnabled) {
                        actionClickListener?.invoke(chatActionData.action)
                    } else {
                        val toolTipText: String? = chatActionData.tooltipData?.text
                        if (toolTipText != null) {
                            // The TooltipManager is created lazily on the first disabled tap and
                            // then reused by all rows of this bubble.
                            if (tooltipManager == null) {
                                tooltipManager = TooltipManager(context)
                            }

                            tooltipManager?.showToolTip(this, toolTipText, true)
                        }
                    }
                }
            }

            text = getSpanText(chatActionData, isEnabled)
            setPadding(padding, padding, padding, padding)
            tag = chatActionData.action to isEnabled
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            TDFont.setFont(this, TDFonts.regularFont())
            actionsList?.add(this)
            // Because the row was just added, the list size is its 1-based position, which is
            // announced as "Action N.".
            ViewCompat.setAccessibilityDelegate(this, ActionAccessibilityDelegate(this, actionsList?.size ?: 1))
        }
    }

    private fun getSpanText(chatActionData: ChatActionData, isEnabled: Boolean = true): SpannableStringBuilder {
        // The message text and the action text are joined by a newline only when the message text
        // is non-empty.
        return SpannableStringBuilder(chatActionData.text ?: "").apply {
            if (isNotEmpty()) {
                append("\n")
            }
            append(chatActionData.actionText)

            val textLength = chatActionData.text?.length ?: 0
            setSpan(ForegroundColorSpan(ColorUtils.colorForColorString(context, chatActionData.textColor)), 0, textLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // The action colour covers the range from the end of the message text to the end,
            // newline included. For example, "Hi" plus "Pay" gives "Hi\nPay" (length 6), coloured
            // as 0–2 for the text and 2–6 for the action.
            setSpan(ForegroundColorSpan(getClickableActionColor(chatActionData, isEnabled)), textLength, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    private fun getClickableActionColor(chatActionData: ChatActionData, isEnabled: Boolean): Int {
        return if (isEnabled) {
            ColorUtils.colorForColorString(context, chatActionData.actionTextColor)
        } else {
            // Disabled actions reuse the separator colour, which greys them out.
            ContextCompat.getColor(context, R.color.messaging_border)
        }
    }

    private fun createActionSeparator(): View {
        return View(context, null).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.messaging_border))
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
            )
        }
    }

    /**
     * This must be set for enabled taps to do anything. Without it, taps on enabled rows are
     * silently dropped.
     */
    fun setActionClick(actionClick: (Action) -> Unit) {
        actionClickListener = actionClick
    }

    private fun handleAttachment() {
        val attachment = Misc.fieldDataObject(field, "attachment")

        // Only the types "document" and "preview" produce a view. Any other type, or a missing
        // one, adds nothing.
        if (attachment is JSONObject && attachment.has("type")) {
            val view: LinearLayout? = attachment.optString("type").let {
                when (it) {
                    "document" -> AttachmentDocumentView(context, null)
                    "preview" -> AttachmentImageView(context, null)
                    else -> null
                }
            }

            (view as? AttachmentBubble)?.let { attachmentBubble ->
                attachmentBubble.configureView(field, chatMessage, isUserMessage, controller)

                // The attachment is inserted at index 0, so it appears above the text and the
                // action rows.
                tvTextBubbleText?.let {
                    if (it.parent is ViewGroup) {
                        (it.parent as ViewGroup).addView(view, 0)
                    }
                }
            }
        }
    }


    private class ActionAccessibilityDelegate(view: TDTextView, private val actionNumber: Int) : BaseAccessibilityDelegate<TDTextView>(view) {

        override fun getTitlePrefix(): String {
            return "Action $actionNumber."
        }

        override fun getTitleSuffix(): String = accessibleView.text.toString()

        override fun getLocalizedActionDescription(): String? {
            // A missing tag counts as disabled, which matches how the click listener treats it.
            val isEnabled = (accessibleView.tag as? Pair<Action, Boolean>)?.second ?: false
            return localized(if (isEnabled) "Double click to activate" else "Disabled")
        }
    }

    companion object {
        private const val SHOULD_DISABLE_ACTION_KEY = "shouldDisableAction"
    }
}
