/*
 * Maps a response to its completion handler, where a null result means no handler applies.
 */
package com.gardafen.members.sdk.action.completion.factory

import com.gardafen.members.sdk.action.completion.IActionCompletionHandler
import com.gardafen.members.sdk.api.URLResponse

interface IActionCompletionHandlerFactory {

    fun getActionCompletionHandler(response: URLResponse): IActionCompletionHandler?

}
