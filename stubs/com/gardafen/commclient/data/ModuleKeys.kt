/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * keys of optional client modules (the caller gives none).
 */
package com.gardafen.commclient.data

data class ModuleKeys(
    val keys: Map<String, String>?
)
