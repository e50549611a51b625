/*
 * Returns the first element, in iteration order, that is an instance of the requested type, or
 * null if there is none.
 */
@file:JvmName("CollectionUtils")

package com.gardafen.members.sdk.utils.extensions

inline fun <reified T> Collection<*>.findInstanceOrNull(): T? {
    for (item in this) {
        if (item is T) return item
    }
    return null
}

fun <T> Collection<*>.findInstanceOrNull(clazz: Class<T>): T? {
    for (item in this) {
        if (clazz.isInstance(item)) return item as T
    }
    return null
}
