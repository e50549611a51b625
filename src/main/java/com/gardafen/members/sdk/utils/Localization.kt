/*
 * Supplies a StringResource that formats through StringUtils.localized, spreading the params array
 * as varargs.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.localization.StringResource
import com.gardafen.members.sdk.utils.extensions.StringUtils

fun defaultStringResource(): StringResource = object : StringResource {
    override fun getString(format: String, params: Array<Any>) = StringUtils.localized(format, *params)
}
