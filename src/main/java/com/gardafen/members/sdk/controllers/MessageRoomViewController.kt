/*
 * Declares one file-private action value; nothing else in the file uses it.
 */
package com.gardafen.members.sdk.controllers

private const val MESSAGE_LIST_SELECTOR_ACTION_VALUE = "backToMessageListAction"
