/*
 * Hands an action, with its optional field, to an implementer; nothing is returned.
 */
package com.gardafen.members.sdk.api

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field

interface IExternalIntegration {

    fun handleExternalAction(action: Action, field: Field?)
}
