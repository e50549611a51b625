/*
 * Holds a mutable value taken from the provider; restore() calls the provider again to reset it.
 */
package com.gardafen.members.sdk.utils.memory

open class DynamicMemory<T>(private val originalDataProvider: () -> T): IMemory<T> {
    override var data: T = originalDataProvider()

    override fun restore() {
        data = originalDataProvider()
    }
}
