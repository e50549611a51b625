package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Starts JWTRefreshService under a wakelock below API 26; from API 26 on it enqueues
 * JWTRefreshWorker instead.
 */
public final class JWTRefreshReceiver extends WakefulBroadcastReceiver {

    public JWTRefreshReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //background services can't be started on Android 8 (API 26) and above, the worker refreshes there

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(JWTRefreshWorker.class).build());
            return;
        }

        Intent service = new Intent(context, JWTRefreshService.class);
        startWakefulService(context, service);
    }

}
