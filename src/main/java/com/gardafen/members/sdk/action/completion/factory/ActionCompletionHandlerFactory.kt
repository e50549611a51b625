/*
 * Picks the completion handler for a response. Errors take priority and get the error handler,
 * message-room responses get the message room handler, and anything else yields null, which
 * callers must handle.
 */
package com.gardafen.members.sdk.action.completion.factory

import com.gardafen.members.sdk.action.completion.ErrorActionCompletionHandler
import com.gardafen.members.sdk.action.completion.IActionCompletionHandler
import com.gardafen.members.sdk.action.completion.MessageRoomActionCompletionHandler
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.MessageRoomViewController
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider

class ActionCompletionHandlerFactory(private val vcDataProvider: IVCDataProvider) : IActionCompletionHandlerFactory {

    override fun getActionCompletionHandler(response: URLResponse): IActionCompletionHandler? {
        return if (response.hasError()){
            return ErrorActionCompletionHandler(response, vcDataProvider)
        } else {
            // Checked only for error-free responses, so an errored message-room response still
            // goes to the error handler.
            if (MessageRoomViewController.isFromMessageRoom(response.responseJSON)){
                return MessageRoomActionCompletionHandler(response.responseJSON, vcDataProvider)
            } else {
                null
            }
        }
    }

}
