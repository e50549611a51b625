/*
 * Sequences app start-up and resume work as coroutines on a given scope. loadBundledScreens and
 * initAppUI are lazy jobs, so neither runs until it is started or joined, and initAppUI waits for
 * the screen load before it runs the UI start-up tasks. appResumeTasks cancels any earlier resume
 * job, then waits for both start-up jobs before it runs the resume UI tasks. Because of this,
 * resume work never runs ahead of start-up.
 */
package com.gardafen.members.sdk.startup

import android.content.Context

import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class AppInitializer(
    private val context: Context,
    val scope: CoroutineScope,
    private val uIStartUpTasks: (suspend () -> Unit),
    private val onResumeUITasks: suspend () -> Unit
) {

    /**
     * Holds only the latest resume job, so a new resume or cancelAppResumeTasks can cancel it.
     */
    private var onAppResume: Job? = null

    /**
     * Runs on the IO dispatcher; when Misc.isSdk() is true, the body is skipped and the job
     * completes at once.
     */
    val loadBundledScreens = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
        if(!Misc.isSdk()){// no need to load in the SDK
            Logger.TDLogI(this, "loadBundledScreens: starting...")
            val startTime = System.currentTimeMillis()
            ScreenParser.loadInitialScreens(context)
            val endTime = System.currentTimeMillis()
            Logger.TDLogI(this, "loadBundledScreens: complete, time: ${endTime - startTime} ms.")
        }
    }

    val initAppUI = scope.launch(start = CoroutineStart.LAZY) {
        Logger.TDLogI(this, "initAppUI: starting...")
        // Joining starts the lazy screen load if needed and holds UI start-up until that load
        // completes.
        loadBundledScreens.join()
        uIStartUpTasks.invoke()
        Logger.TDLogI(this, "initAppUI: complete.")
    }

    fun appResumeTasks(){
        cancelAppResumeTasks()
        onAppResume = scope.launch {
            Logger.TDLogI(this, "onResumeTasks: starting...")
            try {
                // Joining starts both lazy jobs; a cancellation while waiting is logged and
                // rethrown so this job ends as cancelled.
                listOf(loadBundledScreens, initAppUI).joinAll()
            }
            catch (ex: CancellationException){
                Logger.TDLogW(this, "onResumeTasks: cancelled.")
                throw ex
            }
            try {
                // Checks for cancellation again after the joins, so a resume cancelled in the
                // meantime skips onResumeUITasks.
                ensureActive()
                onResumeUITasks.invoke()
            }
            catch (ex: CancellationException){
                Logger.TDLogW(this, "onResumeTasks: cancelled.")
                throw ex
            }
            Logger.TDLogI(this, "onResumeTasks: complete.")
        }
    }

    fun cancelAppResumeTasks() = onAppResume?.cancel()
}
