/*
 * Completes a failed request by reporting the response's first error to the base controller and
 * stopping the activity indicator tied to that response. It always returns true.
 */
package com.gardafen.members.sdk.action.completion

import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider

class ErrorActionCompletionHandler(private val response: URLResponse,
                                   private val vcDataProvider: IVCDataProvider) : IActionCompletionHandler {

    /**
     * Captured once at construction. Only the first response error is kept, and it is null when
     * the response reports none.
     */
    private val error: Error? = if(response.hasError()) response.responseErrors.get(0) else null

    private val baseController: BaseViewController
        get() = vcDataProvider.baseController

    override fun handleActionCompletion(): Boolean {

        if (error != null){
            baseController.actionFailureCompletion(error)
        }

        BaseViewController.stopActivityIndicatorView(response)

        return true

    }
}
