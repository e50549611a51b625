/*
 * Looks up enum constants by the string each one exposes, optionally ignoring case; every lookup
 * goes through fromStringOrNull, and the other methods differ only on a miss: throw
 * IllegalStateException, return a value computed from the input, or return a fixed fallback.
 */
package com.gardafen.members.sdk.utils.enum_

import com.gardafen.members.sdk.utils.StringRepresentable
import kotlin.jvm.java
import kotlin.reflect.KClass

interface IEnumFactory<T> where T : Enum<T>, T : StringRepresentable {
    val enumClass: KClass<T>
    val ignoreCase: Boolean
        get() = false

    fun fromString(string: String): T {
        return fromStringOrNull(string)
            ?: error("No Enum with string = [$string] is found!")
    }

    fun fromStringOrElse(string: String, block: (String) -> T): T {
        return fromStringOrNull(string) ?: block(string)
    }

    fun fromStringOrElse(string: String, fallback: T): T {
        return fromStringOrNull(string) ?: fallback
    }

    /**
     * Linear scan in declaration order, so when two constants share a string the first declared
     * one wins.
     */
    fun fromStringOrNull(string: String): T? {
        return enumClass.java.enumConstants?.find { it.string.equals(string, ignoreCase) }
    }
}
