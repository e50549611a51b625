/*
 * Names the five categories used to classify analytics events.
 */
package com.gardafen.members.sdk.utils

enum class AnalyticsEventType {
    NETWORK, SCREEN, ACTION, ACTIVITY, UI
}
