/*
 * Polls the chat endpoint from one background thread and hands each response to the static
 * ChatViewController, posting to its activity's handler so the controller runs on the main thread.
 * onStartCommand reads the intervals and the polling action from a JSON string extra, goes
 * foreground on Android O and later, then starts the worker. A second start only logs, because a
 * Thread can start once. Polling ends, through shouldRun and stopSelf, when shared API state or
 * the controller is missing, when the network stays down past the connection timeout, on a
 * chatPollingStop action, or when no fields arrive for longer than the no-response timeout.
 */
package com.gardafen.members.sdk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPollingService extends Service {
	public static String INTENT_CHAT_POLLING_SERVICE = "intent_chat_polling_service";

	/**
	 * The worker checks this once per loop and again after each request. onDestroy clears it to
	 * end the loop.
	 */
	private volatile boolean shouldRun = true;
	private Action action;
	private int intervalNoConnectionWait;
	private int intervalNoResponseTimeout;
	private int intervalNoConnectionTimeout;
	public static ChatViewController chatViewController;
	/**
	 * These timestamps are -1 whenever the service is not currently in that state. A real value
	 * marks when the outage or silence began.
	 */
	private long networkLostTime = -1;
	private long noResponseTime = -1;
	private long elapsedNoResponse = -1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentData = intent != null ? intent.getStringExtra(INTENT_CHAT_POLLING_SERVICE) : null;
		JSONObject data = null;
		if (intentData != null) {
			try {
				data = new JSONObject(intentData);
			} catch (JSONException e) {
			}
		}
		if (data == null) {
			// After a sticky restart the system delivers a null intent, which ends here, so the
			// service does not poll again without fresh data.
			return START_NOT_STICKY;
		}
		//seconds
		intervalNoConnectionWait = data.optInt("interval_no_connection_wait", 15);

		//seconds
		intervalNoResponseTimeout = data.optInt("interval_no_response_timeout", 300);

		//seconds
		intervalNoConnectionTimeout = data.optInt("interval_no_connection_timeout", 180);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android O
			startForeground(3, Misc.createForegroundNotification(
					this.getApplicationContext(),
					"NOTIFICATION_CHANNEL_ID_USER_SESSION",
					data.optString("notification_chat_in_progress", null)
			));
		}

		action = ScreenParser.parseAction(data.optJSONObject("action"));

		Logger.TDLogI(this, " chat polling service started, action: "+action);
		try{
			worker.start();
		}catch(IllegalThreadStateException e){
			Logger.TDLogE(this," worker thread already started. ");
		}
		return START_STICKY;
	}

	private Thread worker = new Thread(() -> {
		while (shouldRun) {
			// This exit leaves shouldRun set, but the break still ends the loop.
			if (ApiInstance.data == null) {
				stopSelf();
				break;
			}
			if (ApiInstance.apiKey == null) {
				shouldRun = false;
				stopSelf();
				break;
			}
			if (ApiInstance.gardafenAPI == null) {
				shouldRun = false;
				stopSelf();
				break;
			}
			if (chatViewController == null) {
				shouldRun = false;
				stopSelf();
				break;
			}
			// Example with the defaults: if the network drops at T, the loop checks every 15 s and
			// reports onNetworkFailure on the first check after T+180 s.
			boolean isNetworkAvailable = Misc.isNetworkAvailable(getApplicationContext());
			//give up when the network has been lost for longer than the connection timeout

			if (networkLostTime != -1 && System.currentTimeMillis() - networkLostTime > intervalNoConnectionTimeout * 1000) {
				if (chatViewController != null) {
					chatViewController.mainAct.getHandler().post(new Runnable() {
						@Override
						public void run() {
							chatViewController.onNetworkFailure();
						}
					});
				}
				shouldRun = false;
				stopSelf();
				break;
			}

			if (!isNetworkAvailable) {
				if (networkLostTime == -1) {
					networkLostTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(intervalNoConnectionWait * 1000);
				} catch (Exception e) {
				}
				continue;
			} else {
				networkLostTime = -1;
			}

			long responseTime = System.currentTimeMillis();
			if (action == null) {
				continue;
			}

			HashMap<String, Object> params = new HashMap<>();
			try {
				params.putAll(JSON.toMap(action.data));
			} catch (Exception e) {
			}
			Logger.TDLogI(this, " sending poll request with params: "+params);
			// This call blocks the worker thread until the server answers or fails. first is the
			// success flag and second holds the JSON body or the error.
			Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, action.value, params, false);

			responseTime = System.currentTimeMillis() - responseTime;
			Logger.TDLogI(this, response.first+" response time: "+responseTime);


			// This re-check is needed because onDestroy may have run during the blocking call, and
			// the response must then be dropped rather than delivered.
			if (!shouldRun) {
				Logger.TDLogW(this,"shouldRun=false, exiting! ");
				break;
			}

			if (response.first) {
				URLResponse urlResponse = new URLResponse(chatViewController.mainAct, (JSONObject) response.second);

				//stop polling when the server sends the chatPollingStop action
				for(Action a: urlResponse.responseActions){
					if(a.type.equals("chatPollingStop")){
						shouldRun = false;
						stopSelf();
					}
				}

				Logger.TDLogI(this," response success, received "+urlResponse.responseFields.size()+" fields");

				// A successful reply with no fields counts toward the silence timeout, just like a
				// failure. Only a reply with fields resets it.
				if (urlResponse.responseFields.size() > 0) {
					noResponseTime = -1;
					elapsedNoResponse = -1;
				} else {
					if (noResponseTime == -1) {
						noResponseTime = System.currentTimeMillis();
					}
					elapsedNoResponse = System.currentTimeMillis() - noResponseTime;
				}
				if (chatViewController != null) {
					chatViewController.mainAct.getHandler().post(new Runnable() {
						@Override
						public void run() {
							chatViewController.actionSuccessCompletion(urlResponse);
						}
					});
				}
			} else {
				Logger.TDLogE(this," response FAILED: "+response.second);
				// Failures sleep before retrying. With defaults of a 15 s wait and a 300 s
				// timeout, about 21 failures in a row trigger onNoResponse.
				if (noResponseTime == -1) {
					noResponseTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(intervalNoConnectionWait * 1000);
				} catch (Exception e) {
				}
				elapsedNoResponse = System.currentTimeMillis() - noResponseTime;
			}
			Logger.TDLogI(this," elapsedNoResponse: "+elapsedNoResponse);

			if (elapsedNoResponse != -1) {
				if (elapsedNoResponse > (intervalNoResponseTimeout * 1000)) {
					if (chatViewController != null) {
						chatViewController.mainAct.getHandler().post(new Runnable() {
							@Override
							public void run() {
								chatViewController.onNoResponse();
							}
						});
					}
					shouldRun = false;
					stopSelf();
					break;
				}
			}
		}
	}, "td__chatPolling");

	@Override
	public void onCreate() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.TDLogI(this," chat polling service stopped");
		shouldRun = false;
	}
}
