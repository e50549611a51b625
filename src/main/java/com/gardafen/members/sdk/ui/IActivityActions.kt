/*
 * Activity operations for finishing, back press and transition animations.
 */
package com.gardafen.members.sdk.ui

interface IActivityActions {
    fun doFinish()
    fun doOnBackPressed()
    fun doOverridePendingTransition(enterAnim: Int, exitAnim: Int)
}
