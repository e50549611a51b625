/*
 * Debounces text input and asks the server to validate fields that carry the async validation
 * option. Results come back through four callbacks on the main thread. handleAsyncCheck cancels
 * pending posts and schedules validateFieldIfNeeded after a delay. That method skips empty or
 * already-sent values and calls validateFieldAsync, which increments a counter, calls
 * onPreValidation and runs a blocking API call on an executor shared by every instance. When the
 * call returns, the result is dropped if another controller is now on top, or if the sent value or
 * the counter changed in the meantime. Otherwise the result is routed to the success, error or
 * failure callback, each receiving the request's id.
 */
package com.gardafen.members.sdk.views.form.text

import android.os.Handler
import android.os.Looper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.localized
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AsyncValidator(tdField: Field, controller: BaseViewController?, onPreValidation: (Long, String?) -> Unit,
                     onFailedToValidate: (Long, String?) -> Unit,
                     onValidationSuccess: (Long, String?) -> Unit,
                     onValidationError: (Long, String?) -> Unit) {

    private val tdField: Field = tdField
    private val controller: BaseViewController? = controller

    private val onPreValidation: (Long, String?) -> Unit = onPreValidation
    private val onFailedToValidate: (Long, String?) -> Unit = onFailedToValidate
    private val onValidationSuccess: (Long, String?) -> Unit = onValidationSuccess
    private val onValidationError: (Long, String?) -> Unit = onValidationError

    /**
     * Used both for the debounce delay and for returning results to the UI thread, so
     * removeCallbacksAndMessages(null) also cancels result deliveries that have not run yet.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var asyncValidationValue:String = ""
    var asyncValidationError:String? = null
        private set
    /**
     * Incremented per request and compared by the worker; if requests 1 and 2 are in flight, the
     * reply to 1 arrives with the count at 2 and is dropped.
     */
    @Volatile private var asyncValidationCount: Long = 0

    companion object {
        /**
         * Core size 0, maximum 1 and an unbounded queue give at most one worker thread, so
         * validations from all fields run one at a time in submission order; an idle thread ends
         * after 3 seconds.
         */
        private val executorService: ExecutorService by lazy {
            ThreadPoolExecutor(
                0, 1, 3, TimeUnit.SECONDS,
                LinkedBlockingQueue()
            )
        }
    }

    fun handleAsyncCheck(value: String?) {
            // If this is an async validation field,
            // then lets be sure we get that validation working properly when interacting with the text
            if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                // Clearing the last-sent value keeps the next check from being skipped as a
                // duplicate and makes any in-flight response fail the empty check in the worker.
                asyncValidationValue = ""
                if (value != null && value.isNotEmpty()) {
                    // Clear out handler messages so we don't queue up a bunch of validation calls while the user is typing.
                    handler.removeCallbacksAndMessages(null)
                    validateFieldIfNeededWithDelay(value)
                } else {
                    // Clear out handler messages so we don't queue up a bunch of validation calls while the user is typing.
                    handler.removeCallbacksAndMessages(null)
                }
            }
    }

    /**
     * Callers who use this directly do not cancel earlier posts, so several delayed checks can be
     * pending at once.
     */
    fun validateFieldIfNeededWithDelay(value: String?, delayMillis: Long = 750) {
        handler.postDelayed({ validateFieldIfNeeded(value) }, delayMillis)
    }

    fun validateFieldIfNeeded(value: String?) {
        // A value equal to the one already sent is not sent again.
        if (value != null && value.isNotEmpty() && asyncValidationValue != value) {
            validateFieldAsync(value)
        }
    }

    fun validateFieldAsync(value: String) {
        // The id captured here tags every callback for this request, letting callers match replies
        // to requests.
        asyncValidationCount++
        val asyncIDVal = asyncValidationCount
        onPreValidation.invoke(asyncValidationCount, value)
        asyncValidationValue = value

        executorService.execute {
            // Server-side: assemble API call and sent for errors
            val params = java.util.HashMap<String, Any?>()
            // Add validation data
            params["field_name"] = tdField.name
            params["value"] = value
            params["type"] = tdField.type
            if (tdField.screen != null) {
                params["screen_name"] = tdField.screen.name
            }
            if (ApiInstance.currentUser != null) {
                params["logged_in_member_id"] = ApiInstance.currentUser.memberID
            }
            // member_id is copied from the controller's request params only when that key is
            // present.
            if (controller != null && controller.urlRequest.params.containsKey("member_id")) {
                params["member_id"] = controller.urlRequest.params["member_id"]
            }
            if (tdField.action != null && tdField.action.data != null) {
                Misc.addEntriesFromJson(params, tdField.action.data)
            }
            // Pop off an API validation call
            // Recording the value before the call lets a later handleAsyncCheck clear it and mark
            // this response stale. The endpoint is action.value only when the action type is
            // "url"; otherwise it is "/field_validation".
            val action = if (tdField.action == null) "/field_validation" else {
                if (tdField.action.type == "url") tdField.action.value else "/field_validation"
            }
            // The call blocks the worker thread; response.first is read below as the success flag.
            val response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, action, params, false)
            // Check if this validation is still the one that should be processed
            val topController = controller?.navigationController?.getTopController()
            // Results are discarded while a different controller sits on top of the navigation
            // stack.
            if (topController != null && topController != controller) {
                return@execute
            }
            if (asyncValidationValue.isEmpty() || asyncValidationValue != value || asyncValidationCount != asyncIDVal) {
                return@execute
            }

            // Validate async results
            asyncValidationError = GardafenAPI.getResponseErrorString(response)

            // Return to the UI thread
            handler.post {
                // Handler on UI thread side of things
                if (response.first) {
                    // API Successful. Check for any validation errors.
                    if (asyncValidationError != null) {
                        // Has validation error messages, lets display them
                        onValidationError.invoke(asyncIDVal, asyncValidationError)
                    } else {
                        // No error messages, lets store the success
                        onValidationSuccess.invoke(asyncIDVal, null)
                    }
                } else {
                    // API Failure. Lets make the error string a generic Invalid entry response.
                    asyncValidationError =
                        "Your request could not be completed. Please try again.".localized()
                    // On API failure the server's error is replaced with a generic localized
                    // message before it is reported.
                    onFailedToValidate.invoke(asyncIDVal, asyncValidationError)
                }
            }
        }
    }
}
