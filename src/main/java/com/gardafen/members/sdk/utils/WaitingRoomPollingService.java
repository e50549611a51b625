/*
 * Polls the server for one consultation's status on a dedicated worker thread. The thread starts
 * in onCreate and runs until the consultation completes or is cancelled, the time limit passes,
 * required ApiInstance state is missing, or the service is destroyed. Each pass picks a delay,
 * fetches the status, broadcasts it locally, may raise a notification and record
 * waitingRoomAction, and then sleeps. State is shared through ApiInstance statics and preferences,
 * and MainActivity.isMainActResumed tells foreground from background.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;

import org.json.JSONObject;

public final class WaitingRoomPollingService extends Service {
    /**
     * Defaults in seconds, used only when the matching preference is unset; a stored preference
     * overrides them.
     */
    public static final int INIT_POLLING_DELAY_FOREGROUND_SECONDS = 20;
    public static final int INIT_POLLING_DELAY_BACKGROUND_SECONDS = 40;
    public static final float POLLING_DELAY_FAILURE_COEFF = 3.0f;
    /**
     * Example: the default 120 minutes becomes 120 × 1000 × 60 = 7,200,000 ms in maxPollingTime.
     */
    public static final int MAX_POLLING_TIME_MINUTES = 120;
    public static final String CONSULT_STATUS_REQUESTED = "Requested";
    public static final String CONSULT_STATUS_STARTED = "Started";
    public static final String CONSULT_STATUS_COMPLETED = "Completed";
    public static final String CONSULT_STATUS_CANCELLED = "Cancelled";
    public static final String CONSULT_STATUS_LOCKED = "Locked";
    public static final String CONSULT_STATUS_INTENT = "consult_status_intent";
    public static final String INTENT_EXTRA_MEMBER_ID = "member_id";
    public static final String INTENT_EXTRA_CONSULTATION_ID = "consultation_id";
    public static final String INTENT_EXTRA_CONSULT_STATUS = "consult_status";
    public static final String INTENT_EXTRA_STATUS_TEXT = "status_text";
    /**
     * Static so other code can read it. It is set to the consultation id when a new status other
     * than cancelled or completed is seen in the background, and it is never reset here.
     */
    public static int waitingRoomAction = -1;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it.
     */
    private volatile boolean shouldRun = true;
    private Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            while(shouldRun) {

                // Chosen at the start of each pass, so a switch between foreground and background
                // takes effect at the next sleep.
                long pollingDelay = pollingDelay();

                if(ApiInstance.data == null) {
                    stopSelf();
                    return;
                }

                Logger.TDLogI(this,"WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + ApiInstance.videoConsultRunning);

                // make sure to create globally available API
                if(ApiInstance.apiKey == null) {
                    stopSelf();
                    return;
                }

                // Fetched on every pass with the current key and stored globally; a null result
                // ends the service through the else branch below.
                ApiInstance.gardafenAPI = GardafenAPI.getInstance(getApplicationContext(), ApiInstance.apiKey);

                // The long pref is turned into a string, so with nothing stored the id sent is
                // "-1". In the SDK, a set pollingConsultId takes precedence.
                String consultId = "" + ApiInstance.getPref("pref_consult_id", -1L);
                if(Misc.isSdk() && ApiInstance.pollingConsultId != -1) {
                    consultId = "" + ApiInstance.pollingConsultId;
                }

                Logger.TDLogI(this,"WaitingRoomPollingService polling for consult_id: " + consultId);

                if(ApiInstance.gardafenAPI != null) {
                    JSONObject response = ApiInstance.gardafenAPI.getConsultStatus(consultId);

                    Logger.TDLogI(this,"WaitingRoomPollingService response: " + response);

                    if(response != null) {
                        Intent intent = new Intent(CONSULT_STATUS_INTENT);

                        String newConsultStatus = response.optString("consult_status");

                        String statusText = response.optString("status_text");
                        String message = response.optString("message_text");
                        int consultationId = response.optInt("consultation_id");
                        int memberId = response.optInt("member_id");

                        Logger.TDLogI(this,"WaitingRoomPollingService consultStatus: " + newConsultStatus);
                        intent.putExtra(INTENT_EXTRA_STATUS_TEXT, statusText);
                        intent.putExtra(INTENT_EXTRA_CONSULTATION_ID, consultationId);
                        intent.putExtra(INTENT_EXTRA_MEMBER_ID, memberId);
                        intent.putExtra(INTENT_EXTRA_CONSULT_STATUS, newConsultStatus);

                        // Notifications and waitingRoomAction are handled only when no video
                        // consult runs and the main activity is not resumed. Requested never
                        // triggers them, and comparing with the stored pref_consult_status keeps
                        // one status from notifying twice.
                        if(!ApiInstance.videoConsultRunning && !MainActivity.isMainActResumed) {
                            if(!newConsultStatus.equalsIgnoreCase(CONSULT_STATUS_REQUESTED) &&
                                    !newConsultStatus.equalsIgnoreCase(ApiInstance.getPref("pref_consult_status", ""))) {

                                // consult is neither canceled nor completed, WR has to be updated
                                if (!newConsultStatus.equalsIgnoreCase(CONSULT_STATUS_CANCELLED) &&
                                        !newConsultStatus.equalsIgnoreCase(CONSULT_STATUS_COMPLETED)) {
                                    waitingRoomAction = consultationId;
                                }

                                // pref_consult_status is updated only outside the SDK, so in SDK
                                // mode the same status passes the check above on every poll.
                                if (!Misc.isSdk()) {
                                    Logger.TDLogI(this, "WaitingRoomPollingService setting notification...");

                                    if (message.isEmpty()) {
                                        message = statusText;
                                    }

                                    try {
                                        Class cls = Class.forName("com.gardafen.members.AppMainActivity");
                                        String title = getString(R.string.gardafen_app_name);

                                        // Notification id 1 is reused, so each new notification
                                        // replaces the previous one. Any exception here, such as
                                        // the class lookup failing, skips the notification
                                        // silently, and the status is still stored.
                                        Notification notification = ApiInstance.activityHelper.createNotification(title, message, getApplicationContext(), cls, null, false, "NOTIFICATION_CHANNEL_ID_GENERAL");
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        notificationManager.notify(1, notification);
                                    } catch (Exception e) {

                                    }

                                    // make newConsultStatus a permanent status. We don't want to get notification more
                                    // than once for this status
                                    ApiInstance.setPref("pref_consult_status", newConsultStatus);
                                }
                            }
                        }

                        // send "status" broadcast intent
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        // Checked after broadcasting, so receivers always get the final completed
                        // or cancelled status before the worker ends.
                        if(newConsultStatus.equalsIgnoreCase(CONSULT_STATUS_COMPLETED) ||
                                newConsultStatus.equalsIgnoreCase(CONSULT_STATUS_CANCELLED)) {
                            stopSelf();
                            return;
                        }
                    } else {
                        // A failed call stretches only this pass's wait: for example, 40000 ms in
                        // the background × 3.0 = 120000 ms. The next pass starts again from the
                        // base delay.
                        pollingDelay *= pollingDelayFailureCoefficient();

                        Logger.TDLogI(this,"api call failure, polling delay: " + pollingDelay + ", coeff: " + pollingDelayFailureCoefficient());
                    }

                    if(ApiInstance.videoConsultRunning) {
                        // While a video consult runs, the start time keeps moving forward, so the
                        // limit counts from the last pass that saw one running.
                        ApiInstance.setPref("pref_waiting_room_polling_start", System.currentTimeMillis());
                    } else {
                        long pollingStartTime = ApiInstance.getPref("pref_waiting_room_polling_start", 0L);
                        long diff = System.currentTimeMillis() - pollingStartTime;

                        Logger.TDLogI(this,"WaitingRoomPollingService: polling for " + diff / 1000.0f / 60.0f + " minutes");

                        // A start time must be stored before polling begins. With the default 0,
                        // diff equals the current epoch time, and the service stops on its first
                        // pass outside a video consult.
                        if(diff > maxPollingTime()) {

                            Logger.TDLogI(this,"WaitingRoomPollingService stopped polling over time limit");

                            // we poll too long, consult failed
                            stopSelf();
                            return;
                        }
                    }

                    try {
                        // onDestroy interrupts this sleep; the loop then sees shouldRun as false
                        // and exits.
                        Thread.sleep(pollingDelay);
                    } catch(Exception e) {

                    }
                } else {
                    stopSelf();
                    return;
                }
            }
        }
    }, "td__waitingRoomPolling");

    private long pollingDelay() {

        // Either condition counts as foreground and uses the shorter default delay.
        if(MainActivity.isMainActResumed || ApiInstance.videoConsultRunning) {
            return pollingDelayForeground();
        }

        return pollingDelayBackground();
    }

    private long pollingDelayForeground() {
        return ApiInstance.getPref("pref_polling_config_foreground_delay", (long) INIT_POLLING_DELAY_FOREGROUND_SECONDS) * 1000L;
    }

    private long pollingDelayBackground() {
        return ApiInstance.getPref("pref_polling_config_background_delay", (long) INIT_POLLING_DELAY_BACKGROUND_SECONDS) * 1000L;
    }

    /**
     * Float pref; the compound assignment narrows its product with the long delay back to long.
     */
    private float pollingDelayFailureCoefficient() {
        return ApiInstance.getPref("pref_polling_config_failure_coeff", POLLING_DELAY_FAILURE_COEFF);
    }

    private long maxPollingTime() {
        return ApiInstance.getPref("pref_polling_max_time", (long) MAX_POLLING_TIME_MINUTES) * 1000L * 60L;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // instance builds a new worker, and onCreate starts it.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        // A Thread can be started only once, and onCreate runs once per service instance, which
        // matches one worker per instance.
        worker.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker notices the flag at its next loop check; the interrupt cuts short any
        // current sleep.
        shouldRun = false;
        worker.interrupt();
    }
}
