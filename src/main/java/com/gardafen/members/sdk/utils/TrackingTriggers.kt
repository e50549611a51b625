/*
 * String keys for screen, action, field and piwikEvent tracking entries.
 */
package com.gardafen.members.sdk.utils

internal const val SCREEN_TRACKING_KEY = "screenTracking"
internal const val ACTION_TRACKING_KEY = "actionTracking"
internal const val FIELD_TRACKING_KEY = "fieldTracking"
internal const val PIWIK_EVENT_KEY = "piwikEvent"
