/*
 * Completes an action from its response; the result tells whether the completion was applied.
 */
package com.gardafen.members.sdk.action.completion

interface IActionCompletionHandler {
    fun handleActionCompletion(): Boolean
}
