/*
 * Bottom bar control: state and transition type, tab selection, unread count and full-screen
 * override.
 */
package com.gardafen.members.sdk.ui

internal interface IBottomBarActions {
    fun set(state: Float, type: NavTransitionType = NavTransitionType.SLIDE_VERTICAL)
    fun selectTab(id: String)
    fun unreadMessagesCount(messageCount: Int)
    var fullScreenOverride: Boolean
}
