/*
 * Fetches the logged-in screen bundle for the current member with a POST to
 * screens/logged_in_background_download. A run is skipped, returning SUCCESS with no data, unless
 * a user is present, the app is not in SDK mode, no video room is active and 30 seconds have
 * passed on the shared DownloadFrequency timestamp. A missing member ID fails the run with an
 * analytics event and no server call.
 */
package com.gardafen.members.sdk.startup.background

import android.content.Context
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.utils.AnalyticsEventType
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.operations.ResultOperation
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONObject

class LoggedInBackgroundDownloadOperation(
    private val context: Context
) : ResultOperation<URLResponse>() {

    override val async: Boolean = true

    override suspend fun resultWorkAsync(): OperationResult<URLResponse> {

        if (!shouldFetch()) {
            return OperationResult(OperationStatus.SUCCESS, null)
        }

        val currentUser = ApiInstance.currentUser
        // A null memberID becomes an empty string, so the check below handles null and empty
        // alike.
        val memberId = currentUser.memberID ?: ""

        if (memberId.isEmpty()) {
            ApiInstance.activityHelper?.logEvent(AnalyticsEventType.NETWORK, "logged-in background download: no member_id")
            return OperationResult(OperationStatus.FAILED, null)
        }

        val map: HashMap<String, Any?> = hashMapOf()

        val isProduction = context.resources.getBoolean(R.bool.isProduction)
        // The demo flag is sent only from non-production builds, and then only when the demo
        // preference is on.
        if (!isProduction && GardafenSdkPreferences.instance.isDemoModeEnabled()) {
            map["demo_mode_enabled"] = "1"
        }
        map["logged_in_member_id"] = memberId

        val result = ApiInstance.gardafenAPI.makeApiCall(
            GardafenAPI.HTTPMethod.POST,
            "screens/logged_in_background_download",
            map,
            false)

        return if (result.first) {
            val response = URLResponse(context, result.second as JSONObject)
            Logger.TDLogI(this, " successfully received initial logged in screens")
            // Because this shares the timestamp with the logged-out download, a success here also
            // restarts that operation's 30-minute window.
            DownloadFrequency.record()

            OperationResult(
                OperationStatus.SUCCESS,
                response
            )
        } else {
            Logger.TDLogE(this, "Failed to get logged in screens")
            OperationResult(OperationStatus.FAILED, null)
        }
    }

    private fun shouldFetch() = ApiInstance.currentUser != null &&
        !Misc.isSdk() &&
        (!ApiInstance.videoConsultRunning ||
            MainActivity.mainActivity.videoRoomViewController == null) &&
        DownloadFrequency.check(
            30.toDuration(DurationUnit.SECONDS)
        )
}
