/*
 * Plain value holder for two in-app update flags and a threshold in days.
 */
package com.gardafen.members.sdk.data

data class InAppUpdateData(
        val isInAppUpdateEnabled : Boolean,
        val inAppUpdateThresholdDays: Int,
        val isImmediateUpdateEnabled : Boolean
)
