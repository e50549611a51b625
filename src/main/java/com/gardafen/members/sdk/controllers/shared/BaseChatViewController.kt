/*
 * Base for chat screens. After the normal screen setup it may add a text prompt to the footer. A
 * submitted message goes from the prompt through `submitChatMessage`, then the
 * `addParamsToSubmitMessage` hook, then `screenActionRequested`. `generateTextMessageField` builds
 * message bubbles styled by the public color fields, and `scrollDown` brings the newest content
 * into view.
 */
package com.gardafen.members.sdk.controllers.shared

import android.view.View
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.ChatPrompt

open class BaseChatViewController :
	BaseViewController() {

	var userBubbleColor = "0x9C9C9C"
	var userTextColor = "white"
	var lastUserMessage: Field? = null
	var bubbleFieldType = "chatBubble"
	var timestampTextColor: String? = "0x9C9C9C"
	protected lateinit var chatPrompt : ChatPrompt

	/*
        Public
     */
	override fun setupScreenWithData(screen: Screen) {
		super.setupScreenWithData(screen)
		// `chatPrompt` is only initialized here, so reading it when no prompt is shown throws
		// `UninitializedPropertyAccessException`.
		if (shouldShowChatPrompt()) setupChatPrompt()
	}

	/*
        Protected
     */
	protected open fun setupChatPrompt() {
		// The hint comes from "chat_prompt_hint" in the screen data and falls back to the
		// localized "Type something".
		chatPrompt =
			ChatPrompt(mainAct,
					   Misc.screenDataObject(screen, "chat_prompt_hint")?.toString()
						   ?: ApiInstance.activityHelper.getLocalizedString("Type something"), this)
		footerItemsContainer.addView(chatPrompt)

		chatPrompt.setOnSubmitListener(object : ChatPrompt.OnSubmitListener {
			override fun onSubmit(msg: String?) {
				submitChatMessage(msg)
			}
		})
	}

	protected open fun submitChatMessage(message: String?) {
		// The params are added before the action is requested so that the request carries the
		// message.
		addParamsToSubmitMessage(message)
		screenActionRequested()
	}

	protected open fun addParamsToSubmitMessage(message: String?) {
		//Child classes should override this method
	}

	// Builds a chat bubble field and adds its view to the screen
	protected fun generateTextMessageField(
		text: String?, isUserMessage: Boolean = false, otherBubbleColor: String = ""
	): Field {
		val field = Field()
		field.run {
			title = text
			this.text = text
			type = bubbleFieldType
			textColor = userTextColor
			// User messages use `userBubbleColor` and the right-alignment option. Others use
			// `otherBubbleColor`, which defaults to "". All messages share `userTextColor`.
			if (isUserMessage) {
				color = userBubbleColor
				params.add("TDFieldOptionRight")
			}
			else {
				color = otherBubbleColor
			}
		}

		// The view is created only after every property is set, so it picks them up.
		createViewForField(screenItemsContainer, -1, field)

		// The cast requires `bubbleFieldType` to yield a `ChatBubble` view. Any other view type
		// throws `ClassCastException` here.
		if (isUserMessage) {
			(field.view as ChatBubble).setCurrentTimestamp()
		}

		return field
	}

	open fun scrollDown() {
		// Posting puts the scroll after work already queued on the handler, such as laying out a
		// bubble that was just added.
		mainAct.handler.post(object : Runnable {
			override fun run() {
				rootScrollView.fullScroll(View.FOCUS_DOWN)
			}
		})
	}
}
