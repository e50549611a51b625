/*
 * Turns an action, with its optional field, into a handler, or into null when none applies.
 */
package com.gardafen.members.sdk.action.factory

import com.gardafen.members.sdk.action.IActionHandler
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field

interface IActionHandlerFactory {

    fun getActionHandler(action: Action, field: Field?): IActionHandler?
}
