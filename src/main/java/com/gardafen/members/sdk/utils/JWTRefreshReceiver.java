package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Starts JWTRefreshService under a wakelock, only below API 26.
 */
public final class JWTRefreshReceiver extends WakefulBroadcastReceiver {

    public JWTRefreshReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //do nothing on Android 8 (API 26) and above

        if (Build.VERSION.SDK_INT >= 26) {
            return;
        }

        Intent service = new Intent(context, JWTRefreshService.class);
        startWakefulService(context, service);
    }

}
