/*
 * Runs a video call screen. It finds a registered deserializer to parse CommSessionData from the
 * screen JSON. Once video permission is granted, it builds a call UI in the activity's container
 * and joins the patient session. Activity pause, resume and destroy are passed to that UI. Without
 * a call UI back navigation is allowed; otherwise it is never done directly: the call UI gets the
 * back press first, and if it doesn't
 * consume it, a leave dialog is shown. Leaving through hangup or the dialog disconnects and then
 * runs the first session-completed action, while dispose disconnects without one.
 */
package com.gardafen.members.sdk.controllers.comm

import android.widget.FrameLayout
import com.gardafen.commclient.CommClient
import com.gardafen.commclient.data.ConnectData
import com.gardafen.log.LogEngineFactory
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.comm.CommSessionData
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.console_log.LogTransportSDK
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.permission.PermissionType
import com.gardafen.rtcapi.data.ConnectCallProperties
import com.gardafen.videocallui.IVideoCallUi
import com.gardafen.videocallui.VideoCallUiFactory
import com.gardafen.videocallui.internal.GenericDialog
import org.json.JSONObject

internal class CommSessionViewController : AbstractCommViewController<CommSessionData>() {

	/**
	 * Denials are reported only while a call UI exists, so a denial before the room is built
	 * schedules no close.
	 */
	override val shouldInvokeOnDenied get() = videoCallUi != null

	private var videoCallUi: IVideoCallUi? = null

	override fun onActivityResumed() {
		super.onActivityResumed()
		// A pending denial action means the screen is about to close, so the call UI is not
		// resumed.
		if (permissionDeniedAction == null) {
			videoCallUi?.onResume()
		}
	}

	override fun onActivityPaused() {
		super.onActivityPaused()
		videoCallUi?.onPause()
	}

	override fun onActivityDestroyed() {
		super.onActivityDestroyed()
		videoCallUi?.onDestroy()
	}

	@Suppress("UNCHECKED_CAST")
	override fun onScreenDataParse(dataJsonObject: JSONObject): CommSessionData? {
		// A missing map entry or a wrong type throws inside runCatching, is logged and gives null;
		// the base setup then throws "Unable to parse data.". fromJsonOrNull can give null as
		// well.
		val container = JsonDeserializableContainer
		return runCatching {
			val deserializable = container.jsonDeserializableMap[CommSessionData::class]
				?: throw IllegalStateException(
					"No [${JsonDeserializable::class.simpleName}] found for class ${CommSessionData::class}. " +
						"It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
				)
			deserializable as? JsonDeserializable<CommSessionData>
				?: throw IllegalStateException(
					"Deserializable [${deserializable::class}] can not be cast to [${CommSessionData::class}]"
				)
		}
			.onFailure { Logger.TDLogE(container, it.message) }
			.getOrNull()
			?.fromJsonOrNull(dataJsonObject)
	}

	override fun onPermissionGranted(permissionType: PermissionType) {
		// Grants are reported on every start and resume, so the null check keeps a second room
		// from being built.
		if (permissionType == PermissionType.VIDEO && videoCallUi == null) {
			data?.let { initVideoRoom(it) }
		}
	}

	override fun backNavigationAllowed(): Boolean {
		// Without a call UI there is no session to leave, so back navigation is allowed.
		// A false result means the call UI did not consume the press. The dialog is kept in
		// exitDialog so size changes reach it, and false is returned.
		val callUi = videoCallUi ?: return true
		if (!callUi.onBackPressed()) {
			GenericDialog(
				context = mainAct,
				title = stringResource.getString(LEAVE_CALL_MODAL_TITLE),
				positiveBtnLabel = stringResource.getString(LEAVE_CALL_MODAL_OK_CTA),
				negativeBtnLabel = stringResource.getString(LEAVE_CALL_MODAL_BACK_CTA),
				onPositiveBtnClick = { disconnectSession() },
				onNegativeBtnClick = { _ -> },
				stringResource = stringResource,
			).apply {
				show()
			}.also {
				exitDialog = it
			}
		}
		return false
	}

	override fun dispose() {
		super.dispose()
		// The null callback means no completion action runs when leaving through dispose.
		videoCallUi?.disconnectSession(null)
	}

	fun handleSessionCompletedAction() {
		data
			?.sessionCompletedActions
			?.firstOrNull()
			?.let { handleAction(it, null) }
	}

	fun disconnectSession() {
		// The reference is cleared only after the disconnect completes, and only then does the
		// first completed action run.
		videoCallUi?.disconnectSession {
			videoCallUi = null
			handleSessionCompletedAction()
		}
	}

	private fun initVideoRoom(commSessionData: CommSessionData) {
		// Without a payload no room is built and videoCallUi stays null, which also turns off
		// denial reporting.
		commSessionData.sessionPayload ?: return
		val communicationClient = CommClient.getInstance()
		val commFeatures = communicationClient.deviceCommunicationFeatures
		val sessionCredentials = commSessionData.sessionPayload
		// Audio and video flags come from the device's communication features, not from the screen
		// data.
		val hasAudio = commFeatures.hasAudio
		val hasVideo = commFeatures.hasVideo
		val callProperties = ConnectCallProperties(hasAudio, hasVideo)
		val connectData = ConnectData(sessionCredentials, callProperties, commSessionData.chatConfig)
		val logger = LogEngineFactory.provideLogEngine(LogTransportSDK.logCat).createLogger(emptyMap())
		videoCallUi = VideoCallUiFactory.provideVideoCallUi(
			context = mainAct,
			container = mainAct.findViewById<FrameLayout>(R.id.gardafen_video_room_container),
			commClient = communicationClient,
			connectData = connectData,
			stringResource = stringResource,
			logEngine = logger,
		).apply {
			setHangupButtonAction { disconnectSession() }
			// The first callback runs the first session-completed action and the second the first
			// session-disconnect action; the call UI decides which session events trigger them.
			joinPatientSession(
				{
					handleSessionCompletedAction()
				},
				{
					data?.sessionDisconnectActions?.firstOrNull()?.let { handleAction(it, null) }
				},
			)
		}
	}

	companion object {
		const val NAME = "CommSessionViewController"

		/**
		 * These texts are passed to stringResource.getString to build the leave dialog.
		 */
		private const val LEAVE_CALL_MODAL_TITLE = "Leave call?"
		private const val LEAVE_CALL_MODAL_OK_CTA = "Leave call"
		private const val LEAVE_CALL_MODAL_BACK_CTA = "Stay"
	}
}
