/*
 * Stand-in for the maker's call UI (com.gardafen.videocallui), written from this tree's callers:
 * told when the user turns the camera or the microphone of a CameraPreview on or off.
 */
package com.gardafen.videocallui.internal

interface CameraPreviewStateChangedListener {

    fun onVideoStateChanged(hasVideo: Boolean)

    fun onAudioStateChanged(hasAudio: Boolean)
}
