/*
 * Error-state contract; setErrorMessage defaults to doing nothing.
 */
package com.gardafen.members.sdk.utils

interface IErrorHandler {
    fun setErrorMessage(errorMessage: String?){}
    var isErrorStatus: Boolean
}
