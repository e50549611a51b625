/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * the side of a call the app takes.
 */
package com.gardafen.commclient.data

enum class AppRole {
    PATIENT
}
