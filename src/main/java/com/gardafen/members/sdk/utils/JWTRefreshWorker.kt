/*
 * Runs as a WorkManager job that refreshes the API's JWT through a blocking token_refresh call and
 * installs the result on ApiInstance, then re-arms the refresh alarm. JWTRefreshReceiver enqueues it
 * from API 26 on. doWork delegates to refreshToken and, on failure, cancels
 * this work request by id so it does not run again.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.Gardafen
import com.gardafen.members.sdk.api.JWT
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.data.User
import org.json.JSONObject

class JWTRefreshWorker(val context: Context, params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        val result = refreshToken()
        if (result is Result.Failure) {
            WorkManager.getInstance(context).cancelWorkById(id)
        }
        return result
    }

    private fun refreshToken(): Result {
        // With no API instance, no existing JWT, or no request within the last six hours (as in
        // JWTRefreshService) there is nothing to refresh, so the job fails without touching
        // shared state.
        if (ApiInstance.gardafenAPI != null && ApiInstance.gardafenAPI.jwt != null && ApiInstance.lastRequestTime != -1L
            && System.currentTimeMillis() - ApiInstance.lastRequestTime <= 1000 * 60 * 60 * 6) {
            val jwtResponse = ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST,
                "authentication/token_refresh", null, false
            )
            // first holds the success flag, and second holds the response JSON on success or,
            // otherwise, the value that gets logged.
            return if (jwtResponse.first) {
                try {
                    val data = jwtResponse.second as JSONObject
                    val authentication = data.getJSONObject("authentication")
                    ApiInstance.gardafenAPI.jwt = JWT(authentication)
                    // Only a Member token replaces currentUser, with a fresh User carrying the
                    // token's domainId; other domains leave currentUser unchanged.
                    if (ApiInstance.gardafenAPI.jwt.domain == "Member") {
                        ApiInstance.currentUser = User()
                        ApiInstance.currentUser
                            .memberID =
                            ApiInstance.gardafenAPI.jwt.domainId
                    }
                    Logger.TDLogI(this, "successfully refreshed JDT")
                    // Schedules the next refresh only after a success.
                    Gardafen.getInstance(context).setJDTRefreshTimer()
                    Result.success()
                } catch (ex: Exception) {
                    // Any failure clears the JWT, so a later run also fails at the first check.
                    ApiInstance.gardafenAPI.jwt = null
                    Logger.TDLogE(this, "tokenRefresh: Error: " + ex.message)
                    Result.failure()
                }
            } else {
                ApiInstance.gardafenAPI.jwt = null
                Logger.TDLogE(this, "tokenRefresh: Error: " + jwtResponse.second)
                Result.failure()
            }
        }
        return Result.failure()
    }
}
