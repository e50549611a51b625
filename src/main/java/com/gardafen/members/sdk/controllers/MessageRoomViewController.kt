/*
 * A message room: the room's messages as bubbles (messageRoomBubble fields, built by
 * MessageViewFactory) under the chat bar, with date delimiters between days, a chat prompt to send
 * messages, older messages paged in from the top, and new messages pushed live over PubNub.
 * Screens opened from the room (billing, rescheduling, customer service) report back here.
 */
package com.gardafen.members.sdk.controllers

import android.view.View
import androidx.core.view.children
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.pubnub.PubNubEventListener
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.factory.MessageViewFactory
import com.gardafen.members.sdk.utils.messaging.DateDelimiterHelper
import com.gardafen.members.sdk.utils.messaging.MessageRoomPaginationHelper
import com.gardafen.members.sdk.utils.messaging.PaginationHelper
import com.gardafen.members.sdk.utils.messaging.PaginationListener
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptListener
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.utils.pubnub.PubNubListener
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.google.gson.JsonElement
import org.joda.time.DateTime
import org.json.JSONObject
import java.util.Locale

private const val MESSAGE_LIST_SELECTOR_ACTION_VALUE = "backToMessageListAction"

open class MessageRoomViewController : ChatBarViewController(), PaginationListener<Int> {

    /**
     * The message bubbles in the order they stand on screen, oldest first.
     */
    protected val messages: MutableList<MessagingBubble> = mutableListOf()

    /**
     * Participants by id, taken from the "participant" object of the fields that carry one.
     */
    private val participants = HashMap<String, ChatParticipant>()

    protected var roomId: Int? = null

    protected var liveMessagingListener: PubNubListener? = null

    private var initialized = false
    private var paginationHelper: MessageRoomPaginationHelper? = null
    private var isPaginationRequested = false

    override fun setupScreenWithData(screen: Screen) {
        // Participants are set on the fields before their bubbles are built, since a bubble reads
        // its participant when it is made.
        screen.fields.forEach { prepareMessageField(it) }
        super.setupScreenWithData(screen)

        screenItemsContainer.children.filterIsInstance<MessagingBubble>().forEach { configureBubble(it) }
        createTodayDelimiterField()
        DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)
        refreshMessages()

        if (isPaginationEnabled()) {
            configurePagination()
        }
    }

    // a room is written to through its chat prompt; ChatBarViewController alone shows none
    override fun shouldShowChatPrompt(): Boolean = true

    override fun onStart() {
        super.onStart()
        // The room is scrolled to its newest message and starts listening once per setup.
        if (!initialized) {
            initialized = true
            scrollDown()
            configureLiveMessaging()
        }
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        paginationHelper?.dispose()
    }

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    // region Messages
    open fun insertMessage(message: Field, position: Int) {
        prepareMessageField(message)
        if (createViewForField(screenItemsContainer, position, message)) {
            (message.view as? MessagingBubble)?.let { configureBubble(it) }
            DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)
            refreshMessages()
        }
    }

    /**
     * A message whose id is already on screen updates that bubble instead of being added again,
     * since the same message can come both in a response and over PubNub.
     */
    fun insertUniqueMessage(message: Field, position: Int) {
        val messageId = ChatMessage(message).getMessageId()
        val existing = messageId?.let { id -> messages.firstOrNull { it.chatMessage.getMessageId() == id } }
        if (existing == null) {
            insertMessage(message, position)
        } else if (existing is MessagingBubbleText) {
            existing.updateMessage(ChatMessage(message))
        }
    }

    /**
     * Applies the action states of the messages in a response to the bubbles of the same message.
     */
    fun updateMessagesState(response: JSONObject?) {
        val fields = response?.optJSONArray("fields") ?: return
        for (i in 0 until fields.length()) {
            val source = fields.optJSONObject(i) ?: continue
            val field = ScreenParser.parseField(source, null, false, null, null)
            val messageId = ChatMessage(field).getMessageId() ?: continue
            messages.filterIsInstance<MessagingBubbleText>()
                .filter { it.chatMessage.getMessageId() == messageId }
                .forEach { it.updateMessage(ChatMessage(field)) }
        }
    }

    /**
     * Runs the response's fetch action, which reloads the room.
     */
    fun handleFetchAction(response: JSONObject?) {
        val fetchAction = response?.optJSONObject(FETCH_ACTION_KEY) ?: return
        setUpMessagingRefreshUrlParams()
        handleAction(ScreenParser.parseAction(fetchAction), null)
    }

    fun onBillingSuccess(response: JSONObject?) {
        updateMessagesState(response)
        handleFetchAction(response)
    }

    fun onRescheduleDateConfirmed(response: JSONObject?) {
        updateMessagesState(response)
        handleFetchAction(response)
    }

    /**
     * The chosen category is sent to the room as the member's message.
     */
    fun onCustomerServiceCategorySelected(categoryName: String) {
        submitChatMessage(categoryName)
    }

    fun clearMessagesAndParticipants() {
        messages.clear()
        participants.clear()
    }

    protected fun focusLastMessage() {
        (messages.lastOrNull() as? View)?.let { focusAccessibilityView(it) }
    }

    open fun configureMessageParticipant(bubble: MessagingBubble) {
        bubble.setAvatarImage(participants[bubble.chatMessage.getParticipantId()])
    }

    open fun handleBubbleActionClick(action: Action, messagingBubbleText: MessagingBubbleText) {
        disableActions(messagingBubbleText)
        handleAction(action, messagingBubbleText.viewField)
    }

    open fun disableActions(bubble: MessagingBubbleText) {
        bubble.disableActions()
    }

    /**
     * Adds a delimiter for today below the messages; it stays only when the last message is from
     * an earlier day, so today's new messages come under it.
     */
    open fun createTodayDelimiterField() {
        val field = Field()
        field.type = "dateDelimiter"
        field.title = ("TODAY".localized() ?: "").uppercase(Locale.ROOT)
        field.name = field.title
        field.data["dateTime"] = DateTime.now().withTimeAtStartOfDay()
        createViewForField(screenItemsContainer, -1, field)
    }

    private fun prepareMessageField(field: Field) {
        val participantObject = Misc.fieldDataObject(field, MessageViewFactory.PARTICIPANT_KEY)
        if (participantObject is JSONObject) {
            val participant = ChatParticipant(participantObject)
            participants[participant.id] = participant
        }
        if (field.type == MessageViewFactory.TYPE) {
            participants[ChatMessage(field).getParticipantId()]?.let {
                field.data[MessageViewFactory.PARTICIPANT_KEY] = it
            }
        }
    }

    private fun configureBubble(bubble: MessagingBubble) {
        configureMessageParticipant(bubble)
        if (bubble is MessagingBubbleText) {
            bubble.setActionClick { action -> handleBubbleActionClick(action, bubble) }
        }
    }

    private fun refreshMessages() {
        messages.clear()
        messages.addAll(screenItemsContainer.children.filterIsInstance<MessagingBubble>())
    }

    private fun insertResponseMessages(response: JSONObject, atTop: Boolean) {
        val fields = response.optJSONArray("fields") ?: return
        for (i in 0 until fields.length()) {
            val source = fields.optJSONObject(i) ?: continue
            val field = ScreenParser.parseField(source, null, false, null, null)
            // Older messages go above the current ones in their own order.
            insertUniqueMessage(field, if (atTop) i else -1)
        }
    }
    // endregion

    // region Chat bar
    protected fun setSubtitle(title: String, subtitle: String) {
        setTitle(title)
        setSubtitle(subtitle)
    }

    protected fun removeSubtitle() {
        setSubtitle(null)
    }

    override fun addParamsToSubmitMessage(message: String?) {
        super.addParamsToSubmitMessage(message)
        urlRequest.params[MESSAGE_KEY] = message
        roomId?.let { urlRequest.params[MESSAGE_ROOM_ID_KEY] = it }
    }

    protected fun clearUrlRequest() {
        urlRequest = URLRequest()
    }

    open fun setUpMessagingRefreshUrlParams() {
        roomId?.let { urlRequest.params[MESSAGE_ROOM_ID_KEY] = it }
        ApiInstance.currentUser?.let { urlRequest.params["logged_in_member_id"] = it.memberID }
    }

    override fun actionSuccessCompletion(urlResponse: URLResponse?) {
        super.actionSuccessCompletion(urlResponse)
        val response = urlResponse?.responseJSON ?: return

        if (isPaginationRequested) {
            isPaginationRequested = false
            paginationHelper?.onLoadSuccess(response.optJSONObject(PaginationHelper.PAGINATION_KEY))
            insertResponseMessages(response, true)
            return
        }

        // A sent message comes back as its own message field.
        if (response.optString("type") == MessageViewFactory.TYPE) {
            insertUniqueMessage(ScreenParser.parseField(response, null, false, null, null), -1)
            scrollDown()
        } else if (response.has("fields")) {
            insertResponseMessages(response, false)
            scrollDown()
        }
    }

    override fun actionFailureCompletion(error: Error?) {
        super.actionFailureCompletion(error)
        if (isPaginationRequested) {
            isPaginationRequested = false
            paginationHelper?.onLoadError()
        }
    }
    // endregion

    // region Pagination
    open fun isPaginationEnabled(): Boolean = true

    private fun configurePagination() {
        val pagination = Misc.screenDataObject(screenData, PaginationHelper.PAGINATION_KEY) as? JSONObject ?: return
        paginationHelper?.dispose()
        paginationHelper = MessageRoomPaginationHelper(rootScrollView, this, screenItemsContainer, mainAct).apply {
            paginationJSON = pagination
        }
    }

    override fun onLoadMore(pageNumber: Int?) {
        if (isPaginationRequested) return
        val fetchAction = Misc.screenDataObject(screenData, FETCH_ACTION_KEY) as? JSONObject ?: return
        val action = ScreenParser.parseAction(fetchAction)
        action.data = JSONObject().put("page", pageNumber)
        setUpMessagingRefreshUrlParams()
        isPaginationRequested = true
        handleAction(action, null)
    }
    // endregion

    // region Live messaging
    private fun configureLiveMessaging() {
        val authData = Misc.screenDataObject(screenData, "websocket_auth") as? JSONObject ?: return
        PubNubHelper.initiate(PubNubHelper.parsePubNubSettings(authData))
        val listener = PubNubListener(LiveMessagingListener())
        PubNubHelper.addListener(listener)
        liveMessagingListener = listener
    }

    private inner class LiveMessagingListener : PubNubEventListener {
        override fun onMessageReceived(message: JsonElement) {
            val refreshObject = Misc.screenDataObject(screenData, "websocket_refresh_room_action") as? JSONObject ?: return
            setUpMessagingRefreshUrlParams()
            urlRequest.params["encrypt_message"] = message.asString
            MessageDecryptManager(mainAct, ScreenParser.parseAction(refreshObject), urlRequest, object : MessageDecryptListener {
                override fun onSuccess(response: Any) {
                    (response as? JSONObject)?.let {
                        insertResponseMessages(it, false)
                        scrollDown()
                    }
                }

                override fun onError(error: Error) {
                    actionFailureCompletion(error)
                }
            }).run()
        }

        override fun onError() {
            Logger.TDLogE(this, "LiveMessagingListener onError()")
        }
    }
    // endregion

    companion object {
        private const val FROM_MESSAGE_ROOM_KEY = "from_message_room"
        private const val FETCH_ACTION_KEY = "fetch_action"
        private const val MESSAGE_KEY = "message"
        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"

        /**
         * Whether a response belongs to a screen that was opened from a message room.
         */
        @JvmStatic
        fun isFromMessageRoom(response: JSONObject?): Boolean = response?.optBoolean(FROM_MESSAGE_ROOM_KEY) == true
    }
}
