/*
 * Lets enums expose a string form, and collects the string values of an enum.
 */
package com.gardafen.members.sdk.utils

interface StringRepresentable {
    val string: String
}

/**
 * Generate an array of all string values.
 */
internal inline fun <reified T> stringRepresentableValues(): Array<String> where
        T : Enum<T>, T : StringRepresentable {
    // Values follow the enum's declaration order.
    return enumValues<T>().map {
        it.string
    }.toTypedArray()
}
