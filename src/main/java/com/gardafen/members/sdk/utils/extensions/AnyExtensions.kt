package com.gardafen.members.sdk.utils.extensions

/**
 * Forces a cast to the inlined type specified.
 */
inline fun <reified T> Any.cast(): T = this as T

/**
 * Casts to the inlined type specified if possible;
 * will cast to null if not the kind of data specified.
 */
inline fun <reified T> Any.safeCast(): T? = this as? T
