/*
 * Joins a name and timestamp into one details line, dropping null or empty parts.
 */
package com.gardafen.members.sdk.views.chat

fun MessagingBubble.formatDetailsText(name: String?, timestamp: String?): String {
    val detailsStr = listOf(
            name, timestamp
    )
    return detailsStr.filter {
        it.isNullOrEmpty().not()
    }.joinToString(separator = " \u2022 ")
}
