/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * the proxy the client goes through; the caller gives none.
 */
package com.gardafen.commclient.data

data class ProxyUrlInfo(
    val proxyUrl: String? = null
)
