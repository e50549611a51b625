/*
 * Contract for starting a payment of a given price, reporting progress and outcome to a listener.
 */
package com.gardafen.members.sdk.utils.payment

interface IPaymentHelper {
    fun startPaymentService(price: String, paymentListener: IPaymentListener)
}
