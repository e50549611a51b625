/*
 * Contract for applying field states, either one at a time or as a batch.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldState

interface IFieldStateHandler {
    fun handleStates(states: List<FieldState>)

    fun handleState(state: FieldState)
}
