/*
 * A single-method lookup that turns a format string and arguments into text.
 */
package com.gardafen.localization

fun interface StringResource {

    fun getString(format: String, vararg args: Any): String

}
