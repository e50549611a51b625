/*
 * Stand-in for the maker's call UI (com.gardafen.videocallui), written from this tree's callers.
 * The call UI is a plain view in the given container: a dark call area and a hang-up button. No
 * media service stands behind it, so no remote party joins and only a local hang-up or disconnect
 * ends the session. What happens is written to the logger.
 */
package com.gardafen.videocallui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.gardafen.commclient.CommClient
import com.gardafen.commclient.data.ConnectData
import com.gardafen.localization.StringResource
import com.gardafen.log.ILogger
import com.gardafen.log.data.LogLevel

object VideoCallUiFactory {

    fun provideVideoCallUi(
        context: Context,
        container: FrameLayout?,
        commClient: CommClient,
        connectData: ConnectData,
        stringResource: StringResource,
        logEngine: ILogger,
    ): IVideoCallUi = VideoCallUi(context, container, commClient, connectData, stringResource, logEngine)

    private class VideoCallUi(
        context: Context,
        private val container: FrameLayout?,
        private val commClient: CommClient,
        private val connectData: ConnectData,
        stringResource: StringResource,
        private val logger: ILogger,
    ) : IVideoCallUi {

        private val hangupButton = Button(context).apply {
            text = stringResource.getString("Hang up")
        }

        private val callView = FrameLayout(context).apply {
            setBackgroundColor(Color.DKGRAY)
            addView(
                hangupButton,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                )
            )
        }

        private var joined = false

        init {
            container?.addView(callView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        override fun setHangupButtonAction(action: () -> Unit) {
            hangupButton.setOnClickListener { action() }
        }

        override fun joinPatientSession(onSessionCompleted: () -> Unit, onSessionDisconnected: () -> Unit) {
            // Both callbacks answer events of the remote side, which this stand-in does not have.
            joined = true
            val properties = connectData.callProperties
            logger.log(
                LogLevel.INFO,
                "Joined call (audio ${properties.hasAudio}, video ${properties.hasVideo}, chat ${connectData.chatConfig.isChatEnabled}) " +
                    "as ${commClient.config.role}"
            )
        }

        override fun disconnectSession(onDisconnected: (() -> Unit)?) {
            if (joined) {
                joined = false
                logger.log(LogLevel.INFO, "Left call")
            }
            container?.removeView(callView)
            onDisconnected?.invoke()
        }

        override fun onBackPressed(): Boolean = false

        override fun onPause() {
            logger.log(LogLevel.DEBUG, "Call UI paused")
        }

        override fun onResume() {
            logger.log(LogLevel.DEBUG, "Call UI resumed")
        }

        override fun onDestroy() {
            container?.removeView(callView)
        }
    }
}
