/*
 * Runs a health assistant chat screen on top of the shared message room, adding live-agent session
 * handling. Setup creates a LiveAgentHandler before the base setup runs. After that, every
 * inserted message updates the handler's session status, which controls attachment visibility, the
 * close and back confirmation dialog, the title and the locked prompt once the session closes.
 * Action results arrive in actionSuccessCompletion. It first replays any action held back while a
 * fulfillment was logged; otherwise it resubmits option picks or inserts system service messages.
 * When the pop transition starts, the screen requests a session close and removes its PubNub
 * listener.
 */
package com.gardafen.members.sdk.controllers.healthassistant

import android.graphics.Color
import android.widget.RelativeLayout
import androidx.core.view.children
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.MessageRoomViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.views.ChatPrompt
import com.gardafen.members.sdk.views.ClickActionListener
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import org.json.JSONObject

class HealthAssistantViewController : MessageRoomViewController() {

    /**
     * Assigned at the start of setupScreenWithData; insertMessage, the close and back handlers and
     * setAttachmentsVisibility all read it, so they must not run before that assignment.
     */
    private lateinit var liveAgentHandler: LiveAgentHandler
    /**
     * Holds a clicked action while its fulfillment log request is in flight; either completion
     * callback runs it once and then clears it.
     */
    private var loggedAction: Action? = null

    override fun setupScreenWithData(screen: Screen) {
        // Built and assigned before super.setupScreenWithData so that overrides the base setup
        // reaches, such as insertMessage, find the lateinit field set instead of throwing.
        val liveAgentHandler = LiveAgentHandler(mainAct)
        liveAgentHandler.initPubNub(screen)
        this.liveAgentHandler = liveAgentHandler

        super.setupScreenWithData(screen)
        // Refreshed again after the base setup, so setAttachmentsVisibility below sees the current
        // status.
        liveAgentHandler.updateLiveSessionStatus(screen)
        setupRoomId(screen)

        setAttachmentsVisibility()
        chatPrompt.setEditTextBackgroundColor(Color.WHITE)

        // Configure nav button
        val closeButton = navigationController.closeButton
        closeButton.setImageResource(R.drawable.icn_error)
        closeButton.setButtonColor(ColorUtils.colorForColorString(activity, userBubbleColor))
        closeButton.contentDescription = "Close Health Assistant".localized()
        val padding = closeButton.context.resources.getDimensionPixelSize(R.dimen.spacing_16)
        closeButton.setPadding(padding, padding, padding, padding)
        // Only RelativeLayout params get their top margin reset and vertical centering; other
        // params are reassigned unchanged, and the reassignment is what applies the new margin.
        val layoutParams = closeButton.layoutParams as? RelativeLayout.LayoutParams
        if (layoutParams != null) {
            layoutParams.topMargin = 0
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        }
        closeButton.layoutParams = layoutParams ?: closeButton.layoutParams

        setupNavControllerProgressBarTitle()
    }

    override fun onStart() {
        super.onStart()
        // Responses disable actions on earlier bubbles, so each start turns the last bubble's
        // actions back on.
        enableLastMessageBubbleActions()
    }

    override fun configureMessageParticipant(bubble: MessagingBubble) {
        val avatarString = bubble.viewField.image
      if (!avatarString.isNullOrBlank()) {
            bubble.setAvatarImage(avatarString)
        } else {
            super.configureMessageParticipant(bubble)
        }
    }

    /**
     * An action whose data has a fulfillment key is held back: a log request is sent first, and
     * the held action runs from actionSuccessCompletion or actionFailureCompletion.
     */
    override fun handleBubbleActionClick(action: Action, messagingBubbleText: MessagingBubbleText) {
        val data = action.data
        if (data != null && data.has(FULFILLMENT_KEY)) {
            loggedAction = action
            logFulfillment(data)
        } else {
            super.handleBubbleActionClick(action, messagingBubbleText)
        }
    }

    override fun onCloseButtonPressed(onConfirm: Runnable?) {
        // A confirmation is shown only when the handler allows it; otherwise this delegates to the
        // base back-button handling.
        if (liveAgentHandler.canShowCloseSessionDialog) {
            showCloseSessionDialog(onConfirm)
        } else {
            super.onBackButtonPressed(onConfirm)
        }
    }

    /**
     * Order matters: a pending logged action takes priority over all response handling. For
     * example, if params contains TDFieldOptionRight and no live session exists, the bubble before
     * the last one is disabled, the response text is sent back flagged from_health_assistant, and
     * the method returns.
     */
    override fun actionSuccessCompletion(urlResponse: URLResponse?) {
        super.actionSuccessCompletion(urlResponse)
        val jsonObj = urlResponse?.responseJSON ?: return
        // optString gives an empty string for a missing key, which makes isOption false.
        val fieldOptions = jsonObj.optString("params")
        val isOption = fieldOptions.contains("TDFieldOptionRight")

        val loggedAction = loggedAction
        if (loggedAction != null) {
            handleAction(loggedAction, null)
            this.loggedAction = null
        } else {
            if (isOption && !liveAgentHandler.isLiveSessionCreated()) {
                disablePreviousMessageActions()
                sendWithHealthAssistantKey(jsonObj.optString("text"))
                return
            }

            val type = jsonObj.optString("type")
            if (type == "systemServiceMessage") {
                val field = ScreenParser.parseField(jsonObj, null, false, null, null)

                // The live-agent status is updated from the message's field_data before insertion,
                // so the session check below sees it.
                updateLiveAgentData(field.data)

                insertUniqueMessage(field, -1)
                scrollDown()

                // With a live session, webview, openUrl and call actions are disabled on every
                // text bubble; without one, only the bubble before the last one is disabled.
                if (liveAgentHandler.isLiveSessionCreated()) {
                    disableHealthAssistantActions()
                } else {
                    disablePreviousMessageActions()
                }

                focusLastMessage()
            }
            // Any non-option response ends with focus on the last message, including system
            // messages that were already focused above.
            if (!isOption) {
                focusLastMessage()
            }
        }
    }

    override fun actionFailureCompletion(error: Error?) {
        super.actionFailureCompletion(error)
        val loggedAction = loggedAction
        // The held action still runs after a failed log request, so the user's click is not
        // dropped.
        if (loggedAction != null) {
            handleAction(loggedAction, null)
            this.loggedAction = null
        }
    }

    override fun disableActions(bubble: MessagingBubbleText) {
        // Uses the bubble's data-flag rule instead of the base disabling.
        bubble.disableActionByDataFlag()
    }

    override fun setUpMessagingRefreshUrlParams() {
        super.setUpMessagingRefreshUrlParams()
        // Every refresh request carries from_health_assistant set to true.
        urlRequest.params[FROM_HEALTH_ASSISTANT] = true
    }

    override fun insertMessage(message: Field, position: Int) {
        super.insertMessage(message, position)
        // The status is updated first so that setAttachmentsVisibility below reflects this
        // message; all of these steps read the inserted message's data.
        liveAgentHandler.updateLiveSessionStatus(message.data)
        processEndedSession(message.fieldData)
        updateTitle(message.fieldData)
        setAttachmentsVisibility()
    }

    override fun onBackButtonPressed(onConfirm: Runnable?) {
        if (liveAgentHandler.canShowCloseSessionDialog) {
            showCloseSessionDialog(onConfirm)
        } else {
            super.onBackButtonPressed(onConfirm)
        }
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        // The close request is built from screenData and roomId, which still hold this room's
        // values at this point.
        requestCloseHealthAssistantSession()
        unsubscribePubNubListener()
    }

    /**
     * Rebuilds the room for a new screen. It fades out, and at the end of the fade it clears
     * views, the listener and the messages, then reruns setup and onStart and fades back in.
     */
    fun refreshMessages(screen: Screen) {
        screenData = screen
        fadeOutChatMessages(Runnable {
            screenItemsContainer.removeAllViews()
            footerItemsContainer.removeAllViews()

            // Removed before setup runs initPubNub again, so the listener held before the rebuild
            // does not stay registered with PubNubHelper.
            unsubscribePubNubListener()
            clearMessagesAndParticipants()

            setupScreenWithData(screen)
            setInitialized(false)

            onStart()
            fadeInChatMessages()

            navigationController.progressBarTitle.text = screen.title
            removeSubtitle()
        })
    }

    override fun createTodayDelimiterField() {
        // no-op
    }

    override fun submitChatMessage(message: String?) {
        // Both sendWithHealthAssistantKey and refresh setup write params into the shared
        // urlRequest, so each typed message starts from a cleared request.
        clearUrlRequest()
        super.submitChatMessage(message)
    }

    override fun isPaginationEnabled(): Boolean {
        // The whole history loads at once; there are no older pages.
        return false
    }

    private fun setAttachmentsVisibility() {
        // The attachment button is shown only while a live agent is active.
        if (liveAgentHandler.getLiveAgentStatus() == LiveAgentHandler.LiveAgentStatus.IS_ACTIVE) {
            chatPrompt.showAttachmentButton()
        } else {
            chatPrompt.hideAttachmentButton()
        }
    }

    private fun disableHealthAssistantActions() {
        val actionTypesToDisable = arrayOf("webview", "openUrl", "call")
        messages.filterIsInstance<MessagingBubbleText>().forEach { message ->
            message.disableActionsSafeFor(actionTypesToDisable)
        }
    }

    private fun fadeInChatMessages() {
        screenItemsContainer.animate()
                .alpha(1f)
                .setDuration(300)
                .start()
    }

    private fun fadeOutChatMessages(onComplete: Runnable?) {
        screenItemsContainer.animate()
                .alpha(0f)
                .withEndAction(onComplete)
                .start()
    }

    private fun showCloseSessionDialog(onConfirm: Runnable?) {
        // The tint is null when tint_color is missing or is not a String.
        val color = Misc.screenDataObject(screenData, "tint_color") as? String

        liveAgentHandler.showLiveChatExitAlertView(color, object : ClickActionListener {
            override fun onFieldClicked(field: Field?) {
                // The alert is dismissed before onConfirm runs; if the user never confirms,
                // onConfirm is never called.
                mainAct.dismissAlertView(true)
                if (onConfirm != null) {
                    onConfirm.run()
                }
            }
        })
    }

    private fun updateTitle(data: JSONObject?) {
        if (data == null) return
        // The subtitle changes only when both title and subtitle are present.
        if (data.has(TITLE_KEY) && data.has("subtitle")) {
            val title = data.optString(TITLE_KEY, "")
            val subtitle = data.optString("subtitle", "")
            setSubtitle(title, subtitle)
        }
    }

    private fun processEndedSession(data: JSONObject?) {
        // When chatSessionIsClosed is true, the prompt is locked with a hint and the restricted
        // actions are disabled on all bubbles. The last bubble is then re-enabled so its actions
        // stay usable.
        if (data != null && data.optBoolean(CHAT_SESSION_CLOSED_KEY)) {
            val chatPrompt: ChatPrompt = chatPrompt
            chatPrompt.disableChatPrompt()
            chatPrompt.setHint(ApiInstance.activityHelper.getLocalizedString("Chat completed"))

            // Disable message actions
            disableHealthAssistantActions()
            val lastMessage: MessagingBubbleText? = messages.lastOrNull() as? MessagingBubbleText
            lastMessage?.enableActions()
        }
    }

    private fun unsubscribePubNubListener() {
        liveMessagingListener?.let { PubNubHelper.removeListener(it) }
    }

    private fun setupRoomId(screen: Screen?) {
        val roomIdParams = Misc.screenDataObject(screen, "create_message_params") as? JSONObject
        // optInt gives 0 when the key is missing; roomId is null when create_message_params is
        // absent or is not a JSONObject.
        roomId = roomIdParams?.optInt("message_room_id")
    }

    private fun logFulfillment(fields: JSONObject) {
        // Sends the whole fulfillment data to log_recommendation_url; the completion of this
        // request replays loggedAction.
        val action = Action()
        action.type = "url"
        action.value = Misc.screenDataObject(screenData, LOG_RECOMMENDATION_URL) as? String
        action.data = fields
        handleAction(action, null)
    }

    private fun updateLiveAgentData(field: HashMap<String, Any>) {
        (field["field_data"] as? JSONObject)?.let { liveAgentHandler.updateLiveSessionStatus(it) }
    }

    private fun disablePreviousMessageActions() {
        getViewBeforeLastMessage()?.let { disableActions(it) }
    }

    private fun getViewBeforeLastMessage(): MessagingBubbleText? {
        // With 5 children this reads index 3. With fewer than two children the index is out of
        // range, getChildAt returns null, and nothing is disabled.
        return screenItemsContainer.getChildAt(screenItemsContainer.childCount - 2) as? MessagingBubbleText
    }

    private fun enableLastMessageBubbleActions() {
        screenItemsContainer.children.lastOrNull()?.let { textView ->
            (textView as? MessagingBubbleText)?.enableActions()
        }
    }

    /**
     * Assumes the title's params are RelativeLayout params; the hard cast throws otherwise.
     */
    private fun setupNavControllerProgressBarTitle() : NavigationController {

        val margin = navigationController.mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_message_room_title_margins)
        return navigationController.apply {
            progressBarTitle.apply {
                isAllCaps = false
                layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                    marginStart = margin
                    marginEnd = margin
                }
            }
        }

    }

    private fun sendWithHealthAssistantKey(text: String?) {
        // A null text sends nothing and leaves urlRequest untouched.
        if (text != null) {
            urlRequest.params[FROM_HEALTH_ASSISTANT] = true
            addParamsToSubmitMessage(text)
            screenActionRequested()
        }
    }

    private fun requestCloseHealthAssistantSession() {
        val action = Action()
        action.type = "url"
        action.value = Misc.screenDataObject(screenData, CLOSE_CHAT_SESSION_URL) as? String
        val data = JSONObject()
        // If roomId is null, JSONObject.put removes the key, so the request carries no room id.
        data.put("message_room_id", roomId)
        action.data = data
        handleAction(action, null)
    }

    companion object {
        const val NAME: String = "HealthAssistantViewController"

        private const val TITLE_KEY = "title"
        private const val FROM_HEALTH_ASSISTANT = "from_health_assistant"

        private const val CHAT_SESSION_CLOSED_KEY = "chatSessionIsClosed"
        private const val LOG_RECOMMENDATION_URL = "log_recommendation_url"
        private const val CLOSE_CHAT_SESSION_URL = "close_chat_session_url"
        private const val FULFILLMENT_KEY = "fulfillment"
    }
}
