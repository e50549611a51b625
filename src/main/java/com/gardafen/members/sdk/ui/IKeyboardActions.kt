/*
 * Keyboard role of the activity handed to the root navigation controller.
 */
package com.gardafen.members.sdk.ui

internal interface IKeyboardActions
