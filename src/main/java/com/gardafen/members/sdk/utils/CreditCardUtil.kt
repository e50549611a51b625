/*
 * Classifies a card number by brand from its leading digits and checks whether its digit count
 * fits that brand. isCardNumberValid requires both Misc.validateCreditCard and that length check
 * to pass, and the length check only runs when the first passes. The logo drawable constants are
 * kept alongside for callers that map a CardType to an image.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.extensions.numbersOnly

object CreditCardUtil {
    val VISA_RES = R.drawable.cardlogo_visa
    val MASTERCARD_RES = R.drawable.cardlogo_master
    val AMEX_RES = R.drawable.cardlogo_amex
    val DISCOVER_RES = R.drawable.cardlogo_discover

    enum class CardType {
        VISA,
        MASTERCARD,
        AMEX,
        DISCOVER,
        UNKNOWN
    }

    @JvmStatic
    fun getCardType(cardNumber: String): CardType {
        // Prefixes are tested in a fixed order. Each is parsed with toIntOrNull and defaulted to
        // 0, so a non-digit prefix matches no range and falls through to UNKNOWN. Example:
        // "6011..." fails the 4, 51-55, 34/37, 65 and 644-649 tests, then matches 6011 as
        // DISCOVER.
        return if (cardNumber.length < 2) {
            CardType.UNKNOWN
        } else if ((cardNumber.substring(0, 1).toIntOrNull() ?: 0) == 4) {
            CardType.VISA
        } else if (((cardNumber.substring(0, 2).toIntOrNull() ?: 0) in 51..55)) {
            CardType.MASTERCARD
        } else if (((cardNumber.substring(0, 2).toIntOrNull() ?: 0) == 34)
            || ((cardNumber.substring(0, 2).toIntOrNull() ?: 0) == 37)
        ) {
            CardType.AMEX
        } else if ((cardNumber.substring(0, 2).toIntOrNull() ?: 0) == 65) {
            CardType.DISCOVER
        } else if (cardNumber.length >= 3 && ((cardNumber.substring(0, 3).toIntOrNull()
                ?: 0) in 644..649)
        ) {
            CardType.DISCOVER
        } else if (cardNumber.length >= 4 && ((cardNumber.substring(0, 4).toIntOrNull()
                ?: 0) == 6011)
        ) {
            CardType.DISCOVER
        } else if (cardNumber.length >= 6 && ((cardNumber.substring(0, 6).toIntOrNull()
                ?: 0) in 622126..622925)
        ) {
            CardType.DISCOVER
        } else {
            CardType.UNKNOWN
        }
    }

    /**
     * The type comes from the raw string, while the length counted is that of its
     * StringUtils.numbersOnly form.
     */
    @JvmStatic
    fun isCardNumberLengthValid(cardNumber: String): Boolean {
        // Get the length of the card number
        val numberLength: Int = cardNumber.numbersOnly().length

        // Get the card type
        val cardType = getCardType(cardNumber)

        // Determine if the length is valid
        when (cardType) {
            // A branch returns true only on a match; anything else falls through to the final
            // false. UNKNOWN still accepts any count from 12 to 19.
            CardType.VISA -> if (numberLength == 13 || numberLength == 16) {
                return true
            }
            CardType.MASTERCARD -> if (numberLength == 16) {
                return true
            }
            CardType.AMEX -> if (numberLength == 15) {
                return true
            }
            CardType.DISCOVER -> if (numberLength in 16..19) {
                return true
            }
            CardType.UNKNOWN -> if (numberLength in 12..19) {
                return true
            }
        }

        // Card length is not valid, return false
        return false
    }

    /**
     * Determines if the given card number is valid.
     * 1. It validates the card number,
     * 2. checks that its length fits the card type
     *
     * @param cardNumber the card number to check
     * @return true if it is a valid card number, false if it is not
     */
    @JvmStatic
    fun isCardNumberValid(cardNumber: String): Boolean {
        // Validate the card number and then check the length of the card number
        return Misc.validateCreditCard(cardNumber) && isCardNumberLengthValid(cardNumber)
    }
}
