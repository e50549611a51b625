/*
 * Supplies a StringResource that formats through String.localized, passing the args on as varargs,
 * and gives the format itself when it cannot be localized.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.localization.StringResource
import com.gardafen.members.sdk.utils.extensions.localized

fun defaultStringResource(): StringResource = object : StringResource {
    override fun getString(format: String, vararg args: Any): String = format.localized(*args) ?: format
}
