/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * the service addresses of a call client. The caller names the last four and leaves the first two
 * null.
 */
package com.gardafen.commclient.data

data class EndPoints(
    val apiBaseUrl: String?,
    val joinBaseUrl: String?,
    val memberManagerBaseUrl: String?,
    val presenceBaseUrl: String?,
    val signalingWebsocketRequestUrl: String?,
    val chatBaseUrl: String?
)
