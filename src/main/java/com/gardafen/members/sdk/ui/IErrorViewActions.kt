/*
 * Shows, hides and reports the visibility of an error message view.
 */
package com.gardafen.members.sdk.ui

internal interface IErrorViewActions {
    fun showError(error: String)
    fun hideError()
    fun isErrorViewShowing() : Boolean
}
