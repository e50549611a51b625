/*
 * Lists an operation's lifecycle states. NOT_READY and READY may swap, READY may move to
 * EXECUTING, and EXECUTING ends in one of the three completion states.
 */
package com.gardafen.members.sdk.utils.operations

enum class OperationStatus {
    READY,
    NOT_READY,
    EXECUTING,
    CANCELLED,
    FAILED,
    SUCCESS;

    fun isCompletionState(): Boolean = listOf(CANCELLED, FAILED, SUCCESS).contains(this)

    fun canTransitionTo(toState: OperationStatus): Boolean = validTransition(this, toState)

    companion object {
        private val validTransitions: Map<OperationStatus, List<OperationStatus>> = mapOf(
            NOT_READY to listOf(READY),
            READY to listOf(NOT_READY, EXECUTING),
            EXECUTING to listOf(CANCELLED, FAILED, SUCCESS),
        )

        // Completion states have no map entry, so any move out of them returns false.
        fun validTransition(fromState: OperationStatus, toState: OperationStatus): Boolean =
            validTransitions[fromState]?.contains(toState) ?: false
    }
}
