/*
 * Runs a set of child operations as one operation. provideOperations supplies the children, and
 * they run through an OperationQueue on the chosen dispatcher. Once the queue finishes, the
 * children's statuses are folded into a single result. The same path runs blocking through work,
 * or inside a coroutine scope through workAsync.
 */
package com.gardafen.members.sdk.utils.operations

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope

abstract class GroupOperation: Operation() {
    protected open val dispatcher: CoroutineDispatcher = Dispatchers.Default

    /**
     * Children are cleared at the start of every run, so a run checks only its own children.
     */
    private val operations: MutableList<Operation> = mutableListOf()

    protected abstract fun provideOperations(): List<Operation>

    final override fun work(): OperationStatus {
        runOperations()
        return checkResults()
    }

    final override suspend fun workAsync(): OperationStatus {
        // coroutineScope returns only after every coroutine launched in it has finished, so
        // checkResults sees final statuses.
        coroutineScope {
            runOperations(this)
        }
        return checkResults()
    }

    private fun runOperations(scope: CoroutineScope? = null) {
        val queue = OperationQueue(false, scope, dispatcher)
        operations.clear()
        for (operation in provideOperations()) {
            operations.add(operation)
            queue.add(operation)
        }
        queue.runQueue()
    }

    /**
     * The first child in list order that is FAILED or CANCELLED decides the result. An empty list
     * gives SUCCESS.
     */
    private fun checkResults(): OperationStatus {
        for (op in operations) {
            if (op.status == OperationStatus.FAILED)
                return OperationStatus.FAILED

            if (op.status == OperationStatus.CANCELLED)
                return OperationStatus.CANCELLED
        }

        return OperationStatus.SUCCESS
    }
}
