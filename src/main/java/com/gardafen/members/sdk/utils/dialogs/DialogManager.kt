/*
 * Declares two file-private string constants, visible only within this file.
 */
package com.gardafen.members.sdk.utils.dialogs

private const val DEFAULT_SCREEN_DIALOG_NAME = "screenDefault"
private const val DEFAULT_DIALOG_OPTIONS_KEY = "default_dialog_options"
