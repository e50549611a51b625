/*
 * Runs a PayPal checkout. startPaymentService first clears the PayPal keys from the shared request
 * params and posts the payment request on a background thread. It then shows the returned PayPal
 * URL in a web view modal on the main thread. PayPalWebViewHandler sends the redirects back into
 * onPaymentSuccess or onPaymentCancel. The success path confirms the payment with the stored token
 * and PayerID, then reports the result to the listener. The token, the listener and the request
 * params are shared state across these steps, and one executor runs all network calls in order.
 */
package com.gardafen.members.sdk.utils.payment.paypal

import android.os.Handler
import android.os.Looper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.payment.IPaymentHelper
import com.gardafen.members.sdk.utils.payment.IPaymentListener
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class PayPalHelper(private val dataProvider: IVCDataProvider) : IPaymentHelper {

    /**
     * Re-evaluated on every access, and falls back to baseController.buildURLRequest() when the
     * provider has no request.
     */
    private val urlRequest get() = dataProvider.urlRequest ?: baseController.buildURLRequest()
    private val baseController
        get() = dataProvider.baseController
    private val navigationController: NavigationController
        get() = dataProvider.navigationController

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the PayPal network calls one at a time, in the order they are
     * submitted.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    private var paymentListener: IPaymentListener? = null
    /**
     * Token from the initial lookup response; it is sent back with the success and cancel calls
     * and reset to empty on cancel.
     */
    private var paypalToken = ""

    /**
     * Starts Paypal payment service and displays a Webview with Paypal
     * @param price
     */
    fun startPaymentService(price: String, onLoading: (isLoading: Boolean) -> Unit = {}, onSuccess: () -> Unit = {}, onCancel: (error: String?) -> Unit = {}) {
        // Adapts the lambdas into an IPaymentListener; any lambda that is left out defaults to a
        // no-op.
        startPaymentService(
            price,
            object : IPaymentListener {
                override fun onPaymentLoading(isLoading: Boolean) {
                    onLoading(isLoading)
                }

                override fun onPaymentSuccess() {
                    onSuccess()
                }

                override fun onPaymentCancel(error: String?) {
                    onCancel(error)
                }
            }
        )
    }

    override fun startPaymentService(price: String, paymentListener: IPaymentListener) {

        // Replaces any earlier listener, so all later callbacks from this helper go to the most
        // recent caller.
        this.paymentListener = paymentListener

        voidPaymentKeys()

        // Make network request for payment flow
        initialPaypalLookupTask(createPaymentParams(price))
    }

    private fun voidPaymentKeys() {
        urlRequest.params.remove("paypal_token")
        urlRequest.params.remove("cc_info.masked_card_number")
    }

    /**
     * Makes the call to Paypal with the given parameters and shows the returned Paypal url
     */
    private fun initialPaypalLookupTask(params: HashMap<String, Any?>) {

        // Inform listener of loading
        paymentListener?.onPaymentLoading(true)

        // Background Thread Section
        executorService.execute {
            // response.first is treated as the success flag and response.second as the parsed
            // body.
            val response =
                ApiInstance.gardafenAPI.makeApiCall(
                    GardafenAPI.HTTPMethod.POST,
                    "paypal/payments",
                    params,
                    false
                )

            // A failed call ends the task here, and no web view is shown.
            if (!response.first) return@execute

            // UI Thread Section
            handler.post {
                // Runs on the main thread because the modal and listener touch UI; the cast throws
                // if the body is not a JSONObject.
                val paypalInitialResponse = response.second as JSONObject
                // Want to avoid Optionals
                val paypalUrl = paypalInitialResponse.optString("request_url")
                // Kept for the later success and cancel calls, which send it back as the token
                // parameter.
                paypalToken = paypalInitialResponse.optString("token")

                ApiInstance.activityHelper?.trackScreen("Paypal")
                paymentListener?.onPaymentLoading(false)

                // A success redirect that carries a PayerID completes the payment, while a cancel
                // redirect or the cancel button aborts it.
                val webViewCallback = PayPalWebViewHandler(
                    onSuccess = { payerId -> onPaymentSuccess(payerId) },
                    onCancel = { onPaymentCancel() },
                )

                navigationController.showWebViewModal(paypalUrl, webViewCallback)
            }
        }
    }

    /**
     * Nests the fields under payment, with commit set to Pay; e.g. price "25.00" gives {payment:
     * {amount: "25.00", digital: "true", mobile: "true", recurring: "false", popup: "false",
     * popup_event: {on_start, on_complete}}, commit: "Pay"}, plus member ids when available.
     */
    private fun createPaymentParams(price: String): HashMap<String, Any?> {
        val onEventParams = hashMapOf("on_start" to "tmp", "on_complete" to "tmp")
        val paymentParams = hashMapOf<String, Any?>(
            "amount" to price,
            "digital" to "true",
            "mobile" to "true",
            "recurring" to "false",
            "popup" to "false",
            "popup_event" to onEventParams,
        )

        // Adds the member id from the request, if present
        if (urlRequest.params.containsKey("member_id"))
            // Copied as is, so a key mapped to null is sent as null.
            paymentParams["member_id"] = urlRequest.params["member_id"]

        // Adds the logged-in member id, if a user is logged in
        ApiInstance.currentUser?.let {
            paymentParams["logged_in_member_id"] = it.memberID
        }

        return hashMapOf("payment" to paymentParams, "commit" to "Pay")
    }

    /**
     * Called with the PayerID from PayPal's redirect; it confirms the payment off the main thread
     * and then reports the result on it.
     */
    internal fun onPaymentSuccess(payerId: String) {
        // Background Thread Section
        executorService.execute {
            val paramsMap = hashMapOf<String, Any?>(
                "token" to paypalToken,
                "PayerID" to payerId
            )

            val response = ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.GET,
                "paypal/payments/success",
                paramsMap,
                false
            )

            // UI Thread Section
            handler.post {
                // The modal closes whether the confirmation succeeded or failed.
                navigationController.hideModalScreen()

                if (response.first) {
                    // Paypal is successful, token exists
                    urlRequest.params["paypal_token"] = paypalToken
                    // The listener runs while paypal_token is still present in the shared params.
                    paymentListener?.onPaymentSuccess()
                    voidPaymentKeys()
                } else {
                    // Paypal Failed
                    val paypalErrorMessage = "Something went wrong with Paypal. Please try again later or select a different payment method.".localized()
                    // Failure is reported through the cancel callback with a localized message,
                    // because there is no separate error callback.
                    paymentListener?.onPaymentCancel(paypalErrorMessage)
                }
            }
        }
    }

    /**
     * The server cancel call is fire-and-forget, and its result is never read.
     */
    internal fun onPaymentCancel() {
        executorService.execute {
            ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.GET,
                "paypal/payments/cancel",
                hashMapOf<String, Any?>("token" to paypalToken),
                false
            )
        }

        // These run right away on the calling thread, without waiting for the cancel request.
        paymentListener?.onPaymentCancel()
        navigationController.hideModalScreen()
        paypalToken = ""
    }
}
