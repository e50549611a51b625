/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * whether this device joins calls with audio and with video.
 */
package com.gardafen.commclient.data

class DeviceCommunicationFeatures(
    var hasAudio: Boolean = true,
    var hasVideo: Boolean = true
)
