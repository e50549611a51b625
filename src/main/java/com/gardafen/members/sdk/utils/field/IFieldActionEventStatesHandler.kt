/*
 * Contract for reacting to an action event; omitting eventStates passes null, which the shown
 * implementation ignores.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldActionEventState

internal interface IFieldActionEventStatesHandler {
    fun handleActionEvent(event: FieldActionEvent, eventStates: List<FieldActionEventState>? = null)
}
