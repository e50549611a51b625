/*
 * Mutable holder grouping an expiry year and month as ints, a flag for whether the expiry is
 * valid, and a formatted card-number string; the constructor copies each argument into its public
 * field.
 */
package com.gardafen.members.sdk.utils;

public final class CreditCardScanInfo {

    public int expiryYear;

    public int expiryMonth;

    public boolean isExpiryValid;

    public String formattedCardNumber;

    public CreditCardScanInfo(
            int expiryYear,
            int expiryMonth,
            boolean isExpiryValid,
            String formattedCardNumber) {

        this.expiryYear = expiryYear;
        this.expiryMonth = expiryMonth;
        this.isExpiryValid = isExpiryValid;
        this.formattedCardNumber = formattedCardNumber;
    }
}
