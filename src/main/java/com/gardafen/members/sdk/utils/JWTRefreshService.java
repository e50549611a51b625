/*
 * Refreshes the stored JWT in the background when woken by JWTRefreshReceiver. The refresh is
 * skipped when there is no API instance or token, when lastRequestTime is -1, or when the last
 * request is more than six hours old. Otherwise it posts to the token refresh endpoint, replaces
 * the JWT, rebuilds the current user for the "Member" domain and restarts the refresh timer. A
 * failed refresh sets the JWT to null. Each early return and the normal end call
 * completeWakefulIntent, so the receiver's wake lock is released.
 */
package com.gardafen.members.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.User;

import org.json.JSONObject;

public final class JWTRefreshService extends IntentService {

    @Override
    protected void onHandleIntent(Intent intent) {
        //only refresh JDT if we already have one
        if ((ApiInstance.gardafenAPI == null) || (ApiInstance.gardafenAPI.jwt == null)){
            JWTRefreshReceiver.completeWakefulIntent(intent);
            return;
        }

        //check that it's been made a request within the last 6 hrs
        if (ApiInstance.lastRequestTime== -1){
            JWTRefreshReceiver.completeWakefulIntent(intent);
            return;
        }

        // 1000 * 60 * 60 * 6 = 21,600,000 ms; a gap of exactly that length still refreshes,
        // because only a larger gap skips.
        long sixHr = 1000 * 60 * 60 * 6;
        long currentTime = System.currentTimeMillis();
        long currentDiff = currentTime - ApiInstance.lastRequestTime;

        if(currentDiff > sixHr){ //skip refresh. it's been too long since last request
            JWTRefreshReceiver.completeWakefulIntent(intent);
            return;
        }

        Pair responsePair = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                "authentication/token_refresh", null, false);
        // first is the success flag; on success second is the JSON body, and otherwise second is
        // only logged.
        if ((Boolean) responsePair.first) {
            try {
                JSONObject jResult = ((JSONObject) responsePair.second).getJSONObject("authentication");
                ApiInstance.gardafenAPI.jwt = new JWT(jResult);
                // A JWT whose domain is not "Member" leaves currentUser as it was. If parsing or
                // this check throws, the catch below clears the token.
                if (ApiInstance.gardafenAPI.jwt.domain.equals("Member")) {
                    ApiInstance.currentUser = new User();
                    ApiInstance.currentUser.setMemberID(ApiInstance.gardafenAPI.jwt.domainId);
                }
                Logger.TDLogI(this, "successfully refreshed JDT");
                Gardafen.getInstance(getApplicationContext()).setJDTRefreshTimer();
            } catch (Exception e) {
                ApiInstance.gardafenAPI.jwt = null;
                String errText = "tokenRefresh: Error: " + e.getMessage();
                Logger.TDLogE(this, errText);
            }
        } else {
            ApiInstance.gardafenAPI.jwt = null;
            String errText = "tokenRefresh: Error: " + responsePair.second;
            Logger.TDLogE(this, errText);
        }
        JWTRefreshReceiver.completeWakefulIntent(intent);

    }

    public JWTRefreshService() {
        super("JWTRefreshService");
    }
}
