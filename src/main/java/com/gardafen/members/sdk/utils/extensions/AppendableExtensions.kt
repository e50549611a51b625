/*
 * Lets += append a CharSequence or a single Char to any Appendable.
 */
package com.gardafen.members.sdk.utils.extensions

internal operator fun Appendable.plusAssign(s: CharSequence) {
    append(s)
}

internal operator fun Appendable.plusAssign(c: Char) {
    append(c)
}
