/*
 * Turns an incoming action event into field states. It keeps the event-state entries whose stored
 * event matches, joins their state lists in order, and passes them to the field state handler in
 * one batch.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldActionEventState
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.hasNoNullText

internal class FieldActionEventStatesHandler(private val fieldStateHandler: IFieldStateHandler) :
    IFieldActionEventStatesHandler {

    override fun handleActionEvent(
        event: FieldActionEvent,
        eventStates: List<FieldActionEventState>?
    ) {
        Logger.TDLogD(this, "Called handleActionEvent.")

        Logger.TDLogD(
            this,
            "Filtering states by event: $event. Event states size: ${eventStates?.size}."
        )
        // A null list does nothing. When nothing matches, handleStates is still called with an
        // empty list, which FieldStateHandler drops before it touches any views.
        eventStates
            ?.filter { it.event.isSatisfyBy(event) }
            ?.map { it.states }
            ?.flatten()
            ?.also { fieldStateHandler.handleStates(it) }
    }

    // An event without a value matches any event of the same type
    private fun FieldActionEvent.isSatisfyBy(localEvent: FieldActionEvent) =
        (this == localEvent) || (type == localEvent.type && noNotNullText())

    private fun FieldActionEvent.noNotNullText() = !value.hasNoNullText()
}
