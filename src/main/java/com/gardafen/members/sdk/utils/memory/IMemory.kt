/*
 * A value that can be changed and later restored to its original.
 */
package com.gardafen.members.sdk.utils.memory

interface IMemory<T> {
    var data: T

    fun restore()
}
