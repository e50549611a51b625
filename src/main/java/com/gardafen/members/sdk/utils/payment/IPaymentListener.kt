/*
 * Callbacks a payment flow uses to report loading state, success, or a cancellation that may carry
 * an error message.
 */
package com.gardafen.members.sdk.utils.payment

interface IPaymentListener {
    fun onPaymentLoading(isLoading: Boolean)
    fun onPaymentSuccess()
    fun onPaymentCancel(error: String? = null)
}
