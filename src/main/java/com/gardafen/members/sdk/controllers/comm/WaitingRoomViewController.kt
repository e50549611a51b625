/*
 * Runs the waiting room screen for a patient video visit. Once video permission is granted and the
 * screen is on top, it rebuilds the communication client, starts a patient join and keeps the
 * connector that waits for the provider. When the provider arrives, the screen's session-ready
 * action runs. A connector failure, a provider timeout or too long in the background runs the
 * first timeout action instead. A background watcher runs only while the activity is paused, and
 * disposal aborts the connector unless the provider has arrived.
 */
package com.gardafen.members.sdk.controllers.comm

import com.gardafen.commclient.CommClient
import com.gardafen.commclient.connectors.IConnectorFinishedListener
import com.gardafen.commclient.connectors.patient.IPatientConnector
import com.gardafen.commclient.connectors.patient.IProviderArrivedListener
import com.gardafen.commclient.data.AppRole
import com.gardafen.commclient.data.ClientConfigurationParameters
import com.gardafen.commclient.data.EndPoints
import com.gardafen.commclient.data.ModuleKeys
import com.gardafen.commclient.data.PatientJoinData
import com.gardafen.commclient.data.ProxyUrlInfo
import com.gardafen.log.LogEngineFactory
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.comm.WaitingRoomData
import com.gardafen.members.sdk.utils.allViews
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TimeOutWatcher
import com.gardafen.members.sdk.utils.console_log.LogTransportSDK
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.permission.PermissionType
import com.gardafen.rtcapi.data.member.MemberManagerConfig
import com.gardafen.videocallui.internal.CameraPreview
import com.gardafen.videocallui.internal.CameraPreviewStateChangedListener
import com.gardafen.videocallui.internal.GenericDialog
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class WaitingRoomViewController : AbstractCommViewController<WaitingRoomData>() {
    private var connector: IPatientConnector? = null
    /**
     * Starts true, so disposal aborts the connector by default. Only the provider-arrived callback
     * sets it false, which leaves the joined session running after this screen goes away.
     */
    private var shouldAbortConnector: Boolean = true
    private var timeOutWatcher: TimeOutWatcher? = null
    /**
     * Resolved once, by scanning every view of every screen field and taking the first
     * CameraPreview. It is null when the screen has none, and then the device audio and video
     * flags are left as the client set them.
     */
    private val cameraPreview: CameraPreview? by lazy {
        screenData.fields.map { field -> field.allViews() }.flatten().mapNotNull { view -> (view as? CameraPreview) }.firstOrNull()
    }

    companion object {
        const val NAME = "WaitingRoomViewController"
        /**
         * Both defaults are in milliseconds: 20 seconds in the background and one hour overall.
         */
        private const val DEFAULT_BACKGROUND_TIMEOUT = 20000L
        private const val DEFAULT_GLOBAL_TIMEOUT = 3600000L
    }

    /**
     * A denial is forwarded only after a connector exists, that is, once the join has started.
     */
    override val shouldInvokeOnDenied
        get() = connector != null

    override fun onActivityPaused() {
        super.onActivityPaused()
        // The background timer runs only while paused. Resuming before it fires cancels it, so a
        // short app switch does not end the wait.
        timeOutWatcher?.startWatcher()
    }

    override fun onActivityResumed() {
        super.onActivityResumed()
        timeOutWatcher?.cancelWatcher()
    }

    override fun onStop() {
        super.onStop()
        timeOutWatcher?.cancelWatcher()
    }

    override fun onPermissionGranted(permissionType: PermissionType) {
        // Any other permission, an existing connector or a screen that is not on top is ignored,
        // so a second join is never started from here.
        if (permissionType == PermissionType.VIDEO && connector == null && navigationController.topController == this) {
            data?.also { data -> initConnector(data) }
        }
    }

    /**
     * Always returns false, so the dialog decides. Only the positive button leaves, and it first
     * forces an abort so that disposal ends the join.
     */
    override fun backNavigationAllowed(): Boolean {
        val mainAct = this.mainAct
        val dialog = GenericDialog(
            context = mainAct,
            message = mainAct.getString(R.string.exit_dialog_text).localizedOrEmpty(),
            positiveBtn = mainAct.getString(android.R.string.ok),
            negativeBtn = mainAct.getString(android.R.string.cancel),
            stringResource = stringResource,
            onPositive = {
                shouldAbortConnector = true
                navigationController.popScreen(true, false, null)
            },
            onNegative = {}
        )
        dialog.show()
        exitDialog = dialog
        return false
    }

    override fun dispose() {
        super.dispose()
        cameraPreview?.unbindCameraUseCases()
        connector?.also { connector ->
            connector.setProviderArrivedListener(null)
            if (shouldAbortConnector) {
                connector.abort()
            }
        }
        connector = null
    }

    private fun initConnector(data: WaitingRoomData) {
        val attendeeId = data.attendeeId
        val attendeeToken = data.attendeeToken
        // Without a token nothing is created and the connector stays null, so a later video
        // permission grant can try again.
        if (attendeeToken.isEmpty()) {
            return
        }

        // Timeouts arrive in seconds; zero falls back to the defaults.
        val backgroundTimeout = data.backgroundTimeout?.takeIf { it != 0L }?.let(TimeUnit.SECONDS::toMillis) ?: DEFAULT_BACKGROUND_TIMEOUT
        // For example, a globalTimeout of 90 becomes 90000 ms, while null or 0 gives 3600000.
        val globalTimeout = data.globalTimeout?.takeIf { it != 0L }?.let(TimeUnit.SECONDS::toMillis) ?: DEFAULT_GLOBAL_TIMEOUT

        val config = MemberManagerConfig(data.conferenceId, attendeeToken)
        val patientData = PatientJoinData(data.conferenceId, attendeeId, attendeeToken, config, globalTimeout)
        // Any earlier client is destroyed first, so create builds a fresh one with this screen's
        // configuration.
        CommClient.destroy()
        val result = CommClient.create(
            mainAct,
            logger = LogEngineFactory.provideLogEngine(LogTransportSDK.logCat).createLogger(),
            config = initClientConfigurationParameters(data)
        ).run {
            // The watcher is created here but not started; it starts only on the next pause.
            setupTimeoutWatcher(backgroundTimeout)
            cameraPreview?.also { cameraPreview ->
                val features = deviceCommunicationFeatures
                // The first flags come from the camera preview. The listener below keeps them in
                // step when the user toggles the camera or microphone while waiting.
                features.apply {
                    hasVideo = cameraPreview.hasVideo
                    hasAudio = cameraPreview.hasAudio
                }
                cameraPreview.stateChangedListener = object : CameraPreviewStateChangedListener {
                    override fun onVideoStateChanged(hasVideo: Boolean) {
                        features.hasVideo = hasVideo
                    }

                    override fun onAudioStateChanged(hasAudio: Boolean) {
                        features.hasAudio = hasAudio
                    }
                }
            }
            // The value of startPatientJoin becomes the value of run, and on success it holds the
            // connector.
            sessionManager.startPatientJoin(patientData = patientData)
        }
        result.onSuccess { patientConnector ->
            connector = patientConnector
            patientConnector.setProviderArrivedListener(object : IProviderArrivedListener {
                override fun onProviderArrived() {
                    // Hands the connector off: disposal no longer aborts it. Both listeners are
                    // removed, so a later finish or arrival cannot reach the timeout path.
                    shouldAbortConnector = false
                    patientConnector.setConnectorFinishedListener(null)
                    patientConnector.setProviderArrivedListener(null)
                    data.sessionReadyAction?.also { action -> handleAction(action, null) }
                }

                override fun onTimeout() {
                    handleTimeout()
                }
            })

            patientConnector.setConnectorFinishedListener(object : IConnectorFinishedListener {
                override fun onConnectorFinished(result: Any) {
                    // Only a failed result counts as a timeout; a successful finish is ignored.
                    if ((result as Result<*>).exceptionOrNull() != null) {
                        handleTimeout()
                    }
                }

            })
            // Both listeners are set before the connector starts, so events raised by starting it
            // are handled.
            patientConnector.startConnector()
        }
        // A failure is only logged. No timeout action runs and the connector stays null.
        result.exceptionOrNull()?.also { e ->
            Logger.TDLogE(this, "initConnector error: ${e.message}")
        }
    }

    /**
     * The endpoint URLs come from the screen data. The role is fixed to patient, and the version
     * gets a suffix, so "1.2" becomes "1.2 (android)".
     */
    private fun initClientConfigurationParameters(data: WaitingRoomData) = ClientConfigurationParameters(
        appName = Misc.getAppName(mainAct?.applicationContext),
        appVersion = "${activity.getBuildVersionName(mainAct)} (android)",
        role = AppRole.PATIENT,
        deviceType = "android",
        secretGuidJoinApiKey = "",
        secretGuid = "",
        moduleKeys = ModuleKeys(null),
        proxyUrlInfo = ProxyUrlInfo(),
        null,
        endPoints = EndPoints(
            null,
            null,
            memberManagerBaseUrl = data.memberManagerBaseUrl,
            presenceBaseUrl = data.presenceBaseUrl,
            signalingWebsocketRequestUrl = data.liveSignalingUrl,
            chatBaseUrl = data.homeServerUrl
        )
    )

    private fun setupTimeoutWatcher(timeout: Long) {
        // Replaces any earlier watcher reference. When the watcher fires, it takes the same
        // timeout path as connector failures.
        val timeOutWatcher = TimeOutWatcher(timeout)
        timeOutWatcher.timeoutListener = Runnable {
            handleTimeout()
        }
        this.timeOutWatcher = timeOutWatcher
    }

    private fun handleTimeout() {
        Logger.TDLogD(this, "Handling timeout")
        // Forces a later disposal to abort the connector.
        shouldAbortConnector = true
        // Only the first timeout action runs; nothing runs when the data or the list is missing or
        // empty.
        data?.timeoutActions?.firstOrNull()?.also { action -> handleAction(action, null) }
    }

    override fun onScreenDataParse(dataJsonObject: JSONObject): WaitingRoomData? {
        // Looks up the deserializer registered for WaitingRoomData. A missing or wrongly typed
        // entry is logged and gives null, as does JSON it cannot parse.
        runCatching {
            (JsonDeserializableContainer.jsonDeserializableMap[WaitingRoomData::class]
                ?: error("No [${JsonDeserializable::class.simpleName}] found for class ${WaitingRoomData::class}. It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"))
                .let { deserializable ->
                    (deserializable as? JsonDeserializable<*>) ?: error(
                        "Deserializable [${deserializable::class}] can not be cast to [${WaitingRoomData::class}]"
                    )
                }
        }.also { f ->
            f.exceptionOrNull()?.also { e ->
                Logger.TDLogE(JsonDeserializableContainer, e.message)
            }
        }.getOrNull()?.fromJsonOrNull(dataJsonObject)
            ?.let { deserialized -> return (deserialized as WaitingRoomData) }
        return null
    }

}
