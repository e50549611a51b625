/*
 * Holds the request code used when asking the user to enable Bluetooth.
 */
@file:JvmName("PermissionsViewControllerKt")

package com.gardafen.members.sdk.controllers

const val INTENT_REQUEST_ENABLE_BLE = 1
