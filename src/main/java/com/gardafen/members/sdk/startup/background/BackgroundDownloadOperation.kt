/*
 * Fetches the logged-out screen bundle with a POST to screens/background_download, at most once
 * per 30 minutes as tracked by DownloadFrequency. When that window has not elapsed, it reports
 * SUCCESS with no data, so result listeners have nothing to deliver. A successful call records the
 * time and wraps the JSON payload in a URLResponse, while a failed call returns FAILED with no
 * data.
 */
package com.gardafen.members.sdk.startup.background

import android.content.Context
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.operations.ResultOperation
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONObject

class BackgroundDownloadOperation(
    val context: Context
) : ResultOperation<URLResponse>() {
    override val async: Boolean = true

    override suspend fun resultWorkAsync(): OperationResult<URLResponse> {
        if (!shouldFetch()) {
            return OperationResult(
                OperationStatus.SUCCESS,
                null
            )
        }

        val postFields: HashMap<String, Any?> = hashMapOf()

        // Biometric support is sent only when the context is the MainActivity; with any other
        // context the POST body is an empty map.
        if (context is MainActivity) {
            postFields["supported_biometrics"] = context.biometrics.supportedBiometrics()
        }

        val result = ApiInstance.gardafenAPI.makeApiCall(
            GardafenAPI.HTTPMethod.POST,
            "screens/background_download",
            postFields,
            false
        )

        return if (result.first) {
            // The time is recorded only on success, so a failed call leaves the timestamp alone
            // and the next run may try again.
            DownloadFrequency.record()
            val response = URLResponse(context, result.second as JSONObject)
            Logger.TDLogI(this, " successfully received initial screens")
            OperationResult(
                OperationStatus.SUCCESS,
                response
            )

        } else {
            Logger.TDLogE(this, " error retrieving initial screens")
            OperationResult(OperationStatus.FAILED, null)
        }
    }

    private fun shouldFetch(): Boolean = DownloadFrequency.check(
        30.toDuration(DurationUnit.MINUTES)
    )
}
