/*
 * Runs one action.
 */
package com.gardafen.members.sdk.action

interface IActionHandler {
    fun handleAction()
}
