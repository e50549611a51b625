/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers.
 * create makes the one client (getInstance finds it, destroy drops it); its session manager starts
 * a patient's wait for the provider. No call service stands behind it: the provider never arrives,
 * and the wait ends with the timeout the join data gives. What happens is written to the logger.
 */
package com.gardafen.commclient

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gardafen.commclient.connectors.IConnectorFinishedListener
import com.gardafen.commclient.connectors.patient.IPatientConnector
import com.gardafen.commclient.connectors.patient.IProviderArrivedListener
import com.gardafen.commclient.data.ClientConfigurationParameters
import com.gardafen.commclient.data.DeviceCommunicationFeatures
import com.gardafen.commclient.data.PatientJoinData
import com.gardafen.log.ILogger
import com.gardafen.log.data.LogLevel

class CommClient private constructor(
    val config: ClientConfigurationParameters,
    private val logger: ILogger
) {

    val deviceCommunicationFeatures = DeviceCommunicationFeatures()

    val sessionManager = SessionManager()

    inner class SessionManager {

        fun startPatientJoin(patientData: PatientJoinData): Result<IPatientConnector> =
            Result.success(PatientConnector(patientData))
    }

    private inner class PatientConnector(private val patientData: PatientJoinData) : IPatientConnector {

        private val handler = Handler(Looper.getMainLooper())
        private var providerArrivedListener: IProviderArrivedListener? = null

        private val timeout = Runnable {
            logger.log(LogLevel.WARN, "No provider joined conference ${patientData.conferenceId} within ${patientData.globalTimeout} ms")
            providerArrivedListener?.onTimeout()
        }

        override fun setProviderArrivedListener(listener: IProviderArrivedListener?) {
            providerArrivedListener = listener
        }

        override fun setConnectorFinishedListener(listener: IConnectorFinishedListener?) {
            // No join service stands behind this connector, so nothing makes it fail or finish.
        }

        override fun startConnector() {
            logger.log(LogLevel.INFO, "Attendee ${patientData.attendeeId} waits in conference ${patientData.conferenceId} (${config.role})")
            handler.postDelayed(timeout, patientData.globalTimeout)
        }

        override fun abort() {
            handler.removeCallbacks(timeout)
            logger.log(LogLevel.INFO, "Attendee ${patientData.attendeeId} left conference ${patientData.conferenceId}")
        }
    }

    companion object {

        private var instance: CommClient? = null

        fun create(context: Context, logger: ILogger, config: ClientConfigurationParameters): CommClient {
            logger.log(LogLevel.DEBUG, "Call client for ${config.appName} ${config.appVersion} in ${context.packageName}")
            return CommClient(config, logger).also { instance = it }
        }

        fun getInstance(): CommClient = instance ?: throw IllegalStateException("CommClient.create was not called")

        fun destroy() {
            instance = null
        }
    }
}
