/*
 * The base unit of work, with a guarded status state machine. run and runAsync set EXECUTING,
 * store the status returned by work or workAsync, and throw unless that status is a completion
 * state. addDependency moves the operation to NOT_READY and listens to the dependency. When every
 * dependency has reached its wanted status, the operation becomes READY and tells its linked
 * queue. compareTo orders operations by priority.
 */
package com.gardafen.members.sdk.utils.operations

import com.gardafen.members.sdk.utils.operations.OperationStatus.EXECUTING
import com.gardafen.members.sdk.utils.operations.OperationStatus.NOT_READY
import com.gardafen.members.sdk.utils.operations.OperationStatus.READY
import com.gardafen.members.sdk.utils.operations.OperationStatus.SUCCESS

abstract class Operation: Comparable<Operation> {
    enum class Priority(val value: Int) {
        HIGHEST(10),
        HIGH(7),
        NORMAL(5),
        LOW(2),
        LOWEST(0)
    }

    interface StatusListener {
        fun onStatusUpdate(status: OperationStatus)
    }

    open val async: Boolean = false
    open val priority = Priority.NORMAL
    var status: OperationStatus = READY
        /**
         * Every change is checked with canTransitionTo, and listeners are notified only after the
         * new value is stored.
         */
        private set (newStatus) {
            if (!field.canTransitionTo(newStatus))
                throw IllegalStateException("Illegal operation status transition from $field to $newStatus")
            field = newStatus
            notifyListeners(newStatus)
        }

    /**
     * Maps each pending dependency to the status it must reach. An entry is removed when that
     * status is seen.
     */
    internal val dependencies: MutableMap<Operation, OperationStatus> = mutableMapOf()

    private val statusListeners: MutableList<StatusListener> = mutableListOf()


    private var operationQueue: OperationQueue? = null

    protected open fun work(): OperationStatus {
        throw UnsupportedOperationException("method not defined")
    }

    protected open suspend fun workAsync(): OperationStatus {
        throw UnsupportedOperationException("method not defined")
    }

    fun run() {
        preExecute()
        status = work()
        postExecute()
    }

    suspend fun runAsync() {
        preExecute()
        status = workAsync()
        postExecute()
    }

    /**
     * A dependency that already has the wanted status is ignored. Otherwise the operation stays
     * NOT_READY until the dependency reports exactly that status.
     */
    fun addDependency(dependency: Operation, desiredStatus: OperationStatus = SUCCESS) {
        if (dependency.status == desiredStatus)
            return

        dependencies[dependency] = desiredStatus
        if (status != NOT_READY)
            status = NOT_READY

        dependency.addListener(object : StatusListener {
            override fun onStatusUpdate(status: OperationStatus) {
                if (status == desiredStatus) {
                    removeListener(this)
                    dependencies.remove(dependency)
                    checkReady()
                }
            }
        })
    }


    fun addListener(listener: StatusListener) {
        statusListeners.add(listener)
    }

    fun removeListener(listener: StatusListener) {
        statusListeners.remove(listener)
    }


    fun linkToQueue(queue: OperationQueue) {
        operationQueue = queue
    }

    /**
     * Only a NOT_READY operation with no pending dependencies moves to READY, and only then is the
     * linked queue told.
     */
    internal fun checkReady() {
        if (status == NOT_READY && dependencies.isEmpty()) {
            status = READY
            operationQueue?.operationReadied()
        }
    }

    private fun preExecute() {
        status = EXECUTING
    }

    private fun postExecute() {
        if (!status.isCompletionState())
            throw IllegalStateException("Operation completed with status $status instead of completion status.")
    }

    private fun notifyListeners(status: OperationStatus) {
        statusListeners.forEach { it.onStatusUpdate(status) }
    }


    /**
     * A higher priority compares greater. For example, HIGH against NORMAL gives 7 - 5 = 2. Two
     * distinct operations with the same priority give -1.
     */
    override fun compareTo(other: Operation): Int {
        return when {
            this === other -> 0
            priority != other.priority -> priority.value - other.priority.value
            else -> -1
        }
    }
}
