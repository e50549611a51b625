/*
 * Stand-in for the maker's call data types (com.gardafen.rtcapi), written from this tree's callers:
 * whether a call starts with audio and with video.
 */
package com.gardafen.rtcapi.data

data class ConnectCallProperties(
    val hasAudio: Boolean,
    val hasVideo: Boolean
)
