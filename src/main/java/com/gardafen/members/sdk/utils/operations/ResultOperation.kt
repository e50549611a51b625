/*
 * Adapts Operation's work methods so that subclasses return an OperationResult carrying data. That
 * result's status becomes the operation's status, and the result is stored once and pushed to the
 * registered listeners.
 */
package com.gardafen.members.sdk.utils.operations

abstract class ResultOperation<T> : Operation() {

    data class OperationResult<T>(val status: OperationStatus, val data: T?)

    interface ResultListener<T> {
        fun onResult(result: OperationResult<T>?)
    }

    // The first non-null result is kept and reported; later ones are ignored.
    var result: OperationResult<T>? = null
        private set(value) {
            value?.takeIf { field == null }?.also {
                field = it
                notifyResultListeners(it)
            }
        }

    /**
     * Listeners added after the result is set are not called with it.
     */
    private val resultListeners = mutableListOf<ResultListener<T>>()

    /**
     * Subclasses override whichever of resultWork or resultWorkAsync the operation runs through;
     * the other one throws if called.
     */
    protected open fun resultWork(): OperationResult<T> = throw UnsupportedOperationException("method not defined")

    protected open suspend fun resultWorkAsync(): OperationResult<T> = throw UnsupportedOperationException("method not defined")

    final override fun work(): OperationStatus =
        resultWork().also { this.result = it }.status

    final override suspend fun workAsync(): OperationStatus =
        resultWorkAsync().also { this.result = it }.status

    fun addResultListener(listener: ResultListener<T>) {
        this.resultListeners.add(listener)
    }

    private fun notifyResultListeners(result: OperationResult<T>) {
        this.resultListeners.forEach {
            it.onResult(result)
        }
    }
}
