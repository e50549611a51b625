/*
 * Stand-in for the maker's call UI (com.gardafen.videocallui), written from this tree's callers:
 * a call screen placed in a container of the activity.
 */
package com.gardafen.videocallui

interface IVideoCallUi {

    fun setHangupButtonAction(action: () -> Unit)

    fun joinPatientSession(onSessionCompleted: () -> Unit, onSessionDisconnected: () -> Unit)

    fun disconnectSession(onDisconnected: (() -> Unit)?)

    /** Returns true when the call UI used the back press itself. */
    fun onBackPressed(): Boolean

    fun onPause()

    fun onResume()

    fun onDestroy()
}
