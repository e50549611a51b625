/*
 * Declares a read-only integer score exposed by each implementing type.
 */
package com.gardafen.members.sdk.utils

interface FieldScoreHandler {
    val fieldScore: Int
}
