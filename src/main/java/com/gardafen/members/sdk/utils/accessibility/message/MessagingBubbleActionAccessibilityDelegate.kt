/*
 * Describes a messaging bubble action button from its two text views and its enabled flag.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.chat.MessagingBubbleActionButton

class MessagingBubbleActionAccessibilityDelegate(view: MessagingBubbleActionButton) :
    BaseAccessibilityDelegate<MessagingBubbleActionButton>(
        view,
        defaultStringResource(),
        { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
    ) {

    override fun getLocalizedTitle(): String? =
        "${accessibleView.titleTextView.text}. ${accessibleView.actionTextView.text}"

    override fun getLocalizedRoleName(): String? =
        localized("button")

    override fun getLocalizedRoleActionDescription(): String? =
        localized(if (accessibleView.isActionEnabled) "Double tap to activate." else "Disabled")
}
