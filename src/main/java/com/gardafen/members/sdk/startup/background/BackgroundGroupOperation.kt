/*
 * Builds the startup background operations that run on the IO dispatcher: a settings fetch, the
 * logged-out screen download and the logged-in screen download. Each operation's result reaches
 * the caller's listeners only when it carries data, so skipped or failed runs stay silent. The
 * logged-out download is tied to the settings fetch succeeding, while no dependency is declared
 * here for the logged-in download.
 */
package com.gardafen.members.sdk.startup.background

import android.content.Context
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.utils.BackgroundDownloader
import com.gardafen.members.sdk.utils.operations.GroupOperation
import com.gardafen.members.sdk.utils.operations.Operation
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.operations.ResultOperation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class BackgroundGroupOperation(
    private val context: Context,
    private val backgroundTaskListener: BackgroundDownloader.OnCompleteTask,
    private val settingsTaskListener: BackgroundDownloader.OnSettingsCompleteTask
) : GroupOperation() {
    override val async: Boolean = true

    override val dispatcher: CoroutineDispatcher = Dispatchers.IO

    override fun provideOperations(): List<Operation> {
        val settingsOperation = SettingsOperation()
        settingsOperation.addResultListener(object :
            ResultOperation.ResultListener<JSONObject> {
            override fun onResult(result: ResultOperation.OperationResult<JSONObject>) {
                result.data?.let {
                    settingsTaskListener.onSettingsRetrieved(it)
                }
            }
        })

        val backgroundOperation = BackgroundDownloadOperation(context)
        backgroundOperation.addResultListener(object : ResultOperation.ResultListener<URLResponse> {
            override fun onResult(result: ResultOperation.OperationResult<URLResponse>) {
                result.data?.let {
                    backgroundTaskListener.onComplete(it)
                }
            }
        })
        // The logged-out download is declared to require the settings operation to end with
        // SUCCESS, so a failed settings fetch means those screens are not requested.
        backgroundOperation.addDependency(settingsOperation, OperationStatus.SUCCESS)

        // Both download listeners feed the same onComplete, so the callback alone does not show
        // whether a response holds logged-in or logged-out screens.
        val loggedInBackgroundOperation = LoggedInBackgroundDownloadOperation(context = context)
        loggedInBackgroundOperation.addResultListener(object : ResultOperation.ResultListener<URLResponse> {
            override fun onResult(result: ResultOperation.OperationResult<URLResponse>) {
                result.data?.let {
                    backgroundTaskListener.onComplete(it)
                }
            }
        })

        return listOf(settingsOperation, backgroundOperation, loggedInBackgroundOperation)
    }
}
