/*
 * Watches URL loads in the PayPal web view modal and turns PayPal's redirects into callbacks. A
 * URL is consumed when it carries a PayerID query value or its path contains the success or cancel
 * endpoint. onSuccess fires only when the success path and a PayerID are both present. The modal's
 * cancel button also calls onCancel.
 */
package com.gardafen.members.sdk.utils.payment.paypal

import android.net.UrlQuerySanitizer
import android.view.View
import android.webkit.WebView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.Logger
import java.net.URL

class PayPalWebViewHandler(
    private val onSuccess: (payerId: String) -> Unit,
    private val onCancel: () -> Unit
) : NavigationController.WebViewHandler {
    override fun shouldOverrideUrlLoading(view: WebView?, urlRaw: String?): Boolean {

        return try {
            // URL throws on a null or malformed string, and the catch below then lets the web view
            // load it normally.
            val url = URL(urlRaw)
            val sanitizer = UrlQuerySanitizer(urlRaw)
            val payerId = sanitizer.getValue("PayerID")

            val isPaymentSuccess = url.path.contains("paypal/payments/success")
            val isPaymentCancel = url.path.contains("paypal/payments/cancel")

            // E.g. a success path without a PayerID is still consumed, but neither callback fires.
            if (payerId != null || isPaymentSuccess || isPaymentCancel) {

                if (isPaymentSuccess && payerId != null) {
                    onSuccess(payerId)
                } else if (isPaymentCancel) {
                    onCancel()
                }

                true
            } else {
                // PayPal ended up on a different page, ignore this URL
                false
            }
        } catch (err: Exception) {
            Logger.TDLogE(this, " error in webview callback: ${err.message}")
            false
        }
    }

    override fun onPageStarted(root: View?, wv: WebView?, url: String?) {

    }

    override fun onPageFinished(root: View?, wv: WebView?, url: String?) {

    }

    /**
     * Only the cancel button is wired here; success can arrive only through a redirect.
     */
    override fun onViewInflated(v: View?) {
        // Setup cancel button only
        v?.findViewById<View?>(R.id.modal_webview_cancel_button)?.setOnClickListener {
            onCancel()
        }
    }
}
