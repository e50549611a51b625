/*
 * Runs the blocking screen shown while the app initializes. setupScreenWithData caches the status
 * label, retry button and spinner by field name, then subscribes to background downloader status
 * changes and posts error, offline and ready updates to the main activity's handler. A retry comes
 * from the button or from a connectivity broadcast received after an offline status. It shows the
 * spinner and restarts the background downloads one second later. On ready, the init status,
 * locale and time are saved to prefs and the blocking screen is hidden.
 */
package com.gardafen.members.sdk.controllers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.AppStartupStatusListener
import com.gardafen.members.sdk.utils.BackgroundDownloader
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.ClickActionListener

import java.util.Locale

/**
 * Preference keys written only by setStatusReady once initialization succeeds.
 */
const val PREF_APP_INIT_STATUS = "pref_app_init_status"
const val PREF_APP_INIT_LOCALE = "pref_app_init_locale"
const val PREF_APP_INIT_TIMESTAMP = "pref_app_init_timestamp"

/**
 * Message texts passed through getLocalizedString before they are shown.
 */
const val MESSAGE_IN_PROGRESS = "Please wait while the application is initializing..."
const val MESSAGE_OFFLINE = "The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again."
const val MESSAGE_ERROR = "There has been an error initializing application. Please make sure this device is connected to the internet and try again."
const val MESSAGE_TRY_AGAIN = "Try Again"

class BlockingViewController : BaseViewController() {
    companion object {
        var NAME = "BlockingViewController"
    }

    /**
     * Views cached by setupScreenWithData; each stays null when its field is missing or has the
     * wrong view type, and the show and hide helpers then do nothing.
     */
    private var statusMessage: TextView? = null
    private var retryButton: CallToActionButton? = null
    private var spinner: View? = null
    /**
     * True during the one-second delay in performRetry, so connectivity events in that window do
     * not schedule a second retry.
     */
    private var retryInProgress: Boolean = false
    /**
     * Registered only by setStatusOffline; it retries automatically once the network is back.
     */
    private var connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isNetworkAvailable = Misc.isNetworkAvailable(context)

            Logger.TDLogI(this, "connectivity change event, isNetworkAvailable " + isNetworkAvailable)

            if (isNetworkAvailable && !retryInProgress) {
                performRetry();
            }
        }
    }

    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)

        val statusLabelField = Field.getFieldByName(screen.fields, "statusMessage")
        if (statusLabelField != null) {
            val statusLabelView = statusLabelField.view
            if (statusLabelView is TextView) {
                statusMessage = statusLabelView
                // The label shows the in-progress message right away, before any status arrives.
                setMessageInProgress()
            }
        }
        val retryButtonField = Field.getFieldByName(screen.fields, "retryButton")
        if (retryButtonField != null) {
            val retryButtonView = retryButtonField.view
            if (retryButtonView is CallToActionButton) {
                // The retry button stays hidden until an error or offline status shows it.
                retryButtonField.view.visibility = View.INVISIBLE
                retryButton = retryButtonView
            }
            // The listener is attached even when the view is not a CallToActionButton; retryButton
            // then stays null, but clicks still retry.
            retryButtonField.setOnActionListener(object : ClickActionListener{
                override fun onFieldClicked(field: Field?) {
                    performRetry()
                }
            })
        }
        val spinnerField = Field.getFieldByName(screen.fields, "spinner")
        if (spinnerField != null &&  spinnerField.view is View) {
            this.spinner = spinnerField.view
        }
        // Each handled status is posted to mainAct.handler so views change on that handler's
        // thread; any other status is ignored.
        ApiInstance.backgroundDownloader.setOnStatusChangedListener(object : AppStartupStatusListener {
            override fun onChanged(status: BackgroundDownloader.AppStartupStatus) {
                Logger.TDLogI(this, "status changed: " + status.toString())
                when (status) {
                    BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_ERROR -> mainAct.handler.post(object : Runnable {
                        override fun run() {
                            setStatusError()
                        }
                    })
                    BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_READY -> mainAct.handler.post(object : Runnable {
                        override fun run() {
                            setStatusReady()
                        }
                    })
                    BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION -> mainAct.handler.post(object : Runnable {
                        override fun run() {
                            setStatusOffline()
                        }
                    })
                    else -> {
                        // do nothing
                    }
                }
            }
        })

        val logoView = this.fields.get("gardafenLogo")
        logoView?.let {
            if (!activity.resources.getBoolean(R.bool.isProduction)) {
                // Touch handling on the logo is installed only when the isProduction resource is
                // false.
                it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, event: MotionEvent?): Boolean {

                        serverSwitcherControlTouchEvent(event)
                        // Returning true consumes every touch on the logo.
                        return true
                    }

                })
            }
        }
    }

    /**
     * Example: a click at t=0 shows the spinner, hides the button, sets the in-progress text and
     * raises the flag; at about 1000 ms the flag clears and backgroundDownloadTasks runs again.
     */
    private fun performRetry() {
        showSpinner()
        hideRetryButton()
        setMessageInProgress()
        retryInProgress = true
        mainAct.handler.postDelayed(object : Runnable {
            override fun run() {
                retryInProgress = false
                mainAct.backgroundDownloadTasks()
            }
        }, 1000)
    }

    /**
     * Shows the offline state and starts listening for connectivity changes so a retry can start
     * without a click.
     */
    fun setStatusOffline() {
        hideSpinner()
        showRetryButton()
        statusMessage?.let {
            it.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_OFFLINE)
        }
        // This can run more than once if the offline status repeats. setStatusReady and
        // setStatusError unregister the receiver.
        mainAct.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    private fun setMessageInProgress() {
        statusMessage?.let {
            it.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_IN_PROGRESS)
        }
    }

    /**
     * The receiver is registered only after an offline status, so this may run with none
     * registered; any exception from unregistering is ignored.
     */
    fun setStatusReady() {
        try {
            mainAct.unregisterReceiver(connectivityReceiver)
        } catch (e : Exception) {

        }
        // Locale string lowercased with English rules, for example "en_US" becomes "en_us".
        var locale = activity.resources.configuration.locale.toString().toLowerCase(Locale.ENGLISH)
        ApiInstance.setPref(PREF_APP_INIT_STATUS, true)
        ApiInstance.setPref(PREF_APP_INIT_LOCALE, locale)
        ApiInstance.setPref(PREF_APP_INIT_TIMESTAMP, System.currentTimeMillis())
        mainAct.hideBlockingScreen()
    }

    private fun showSpinner() {
        spinner?.let {
            spinner!!.visibility = View.VISIBLE
        }
    }

    private fun hideSpinner() {
        spinner?.let {
            spinner!!.visibility = View.INVISIBLE
        }
    }

    private fun showRetryButton() {
        retryButton?.let {
            retryButton!!.visibility = View.VISIBLE
            retryButton!!.setText(ApiInstance.activityHelper.getLocalizedString(MESSAGE_TRY_AGAIN))
        }
    }

    private fun hideRetryButton() {
        retryButton?.let {
            retryButton!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Shows the error state; unlike the offline state, it stops connectivity listening, so only
     * the retry button restarts initialization.
     */
    fun setStatusError() {
        try {
            // unregisterReceiver throws if the receiver was never registered, so the exception is ignored.
            mainAct.unregisterReceiver(connectivityReceiver)
        } catch (e : Exception) {

        }
        hideSpinner()
        showRetryButton()
        statusMessage?.let {
            it.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_ERROR)
        }
    }
}
