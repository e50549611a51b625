package com.gardafen.members.sdk.ui

/**
 *  @property errorViewActions IErrorViewActions or null
 *
 *  @property activityActions IActivityActions or null
 *
 *  @property keyboardActions IKeyboardActions or null
 *
 *  @property alertViewActions IAlertViewActions or null
 *
 *  @property accessibilityActions IAccessibilityActions or null
 *
 *  @property authPromptActions IAuthPromptActions or null
 *
 *  @property videoRoomActions IVideoRoomActions or null
 *
 *  @property activityProvider IActivityProvider
 */
internal data class NavExternalActions(
    val errorViewActions: IErrorViewActions?,
    val activityActions: IActivityActions?,
    val keyboardActions: IKeyboardActions?,
    val alertViewActions: IAlertViewActions?,
    val accessibilityActions: IAccessibilityActions?,
    val authPromptActions: IAuthPromptActions?,
    val videoRoomActions: IVideoRoomActions?,
    val activityProvider: IActivityProvider
)
