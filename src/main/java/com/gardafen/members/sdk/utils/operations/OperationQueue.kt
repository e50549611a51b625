/*
 * Keeps operations in a sorted set and runs each ready one, highest-ordered first, either inline
 * or launched in a coroutine scope. Adding an operation links it to the queue and, with
 * runAutomatically set, starts a drain. operationReadied lets an operation start a drain later.
 * runQueue lets only one drain proceed at a time, while runSingle runs one ready operation without
 * taking the lock.
 */
package com.gardafen.members.sdk.utils.operations

import java.util.TreeSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OperationQueue(var runAutomatically: Boolean = true, val scope: CoroutineScope? = null, val dispatcher: CoroutineDispatcher = Dispatchers.Default) {

    /**
     * Order comes from how Operation compares. If an operation compares equal to one already in
     * the set, add leaves the set unchanged, but the operation is still linked.
     */
    private val operationQueue: TreeSet<Operation> = sortedSetOf<Operation>()
    private val runLock = ReentrantLock()

    fun add(operation: Operation) {
        synchronized(this) { this.operationQueue.add(operation) }
        operation.linkToQueue(this)
        if (this.runAutomatically) {
            this.runQueue()
        }
    }

    fun operationReadied() {
        // This is skipped on the thread that holds the lock: its drain looks for ready operations
        // again after each run. Another thread waits for a running drain to end, then drains.
        if (!this.runLock.isHeldByCurrentThread) {
            this.runLock.withLock { this.runQueue() }
        }
    }

    // Drains every ready operation; the lock is reentrant, so the recursive call re-acquires it.
    fun runQueue() {
        if (!this.runLock.tryLock()) {
            return
        }
        try {
            nextReadyOperation()?.also {
                runOperation(it)
                runQueue()
            }
        } finally {
            this.runLock.unlock()
        }
    }

    fun runSingle() {
        nextReadyOperation()?.also {
            runOperation(it)
        }
    }

    // Takes the highest-ordered ready operation out of the queue.
    @Synchronized
    private fun nextReadyOperation(): Operation? {
        this.operationQueue.descendingIterator().also {
            while (it.hasNext()) {
                it.next().also { operation ->
                    if (operation.status == OperationStatus.READY) {
                        it.remove()
                        return operation
                    }
                }
            }
        }
        return null
    }

    // Async operations are launched in the scope when one is set; everything else runs inline.
    private fun runOperation(operation: Operation) {
        this.scope?.takeIf { operation.async }?.also {
            it.launch(dispatcher) { operation.runAsync() }
        } ?: operation.run()
    }
}
