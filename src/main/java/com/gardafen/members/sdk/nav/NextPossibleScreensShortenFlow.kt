/*
 * Maps each shortened payment flow to the screen name string that the client associates with
 * loading.
 */
package com.gardafen.members.sdk.nav

/**
 * Screen names the client associates with loading when the flow was shortened.
 */
internal enum class NextPossibleScreensShortenFlow(val screenName: String) {
    PAYMENT_PAYPAL_SHORTEN("PaymentPaypalShorten"),
    PAYMENT_CARD_SHORTEN("PaymentCardShorten"),
    PAYMENT_NO_CARD_SHORTEN("PaymentNoCardShorten");
}
