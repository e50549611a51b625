/*
 * Builds spoken text for one dot of a page indicator. The current page and page count come from
 * the shared PageIndicatorView each time they are read, so announcements follow page changes
 * without a new delegate. The condition lambda is true only while TalkBack is on and automated
 * testing is off.
 */
package com.gardafen.members.sdk.utils.accessibility

import androidx.appcompat.widget.AppCompatImageView
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.PageIndicatorView

class PageIndicatorAccessibilityDelegate(
    view: AppCompatImageView,
    private val pageIndicatorView: PageIndicatorView,
    private val pageIndex: Int,
    private val label: String?
) : BaseAccessibilityDelegate<AppCompatImageView>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedDescription(): String? =
        "${label?.let { "$it " } ?: ""}${localized("%s of %s.", pageIndex + 1, pagesCount)}"

    override fun getLocalizedRoleName(): String? =
        localized("button")

    override fun getLocalizedRoleActionDescription(): String? =
        if (pageIndex == currentPage) localized("Selected.")
        else "${localized("Not Selected.")} \n ${localized("Double tap to select.")}"

    private val currentPage: Int
        get() = pageIndicatorView.currentPage

    private val pagesCount: Int
        get() = pageIndicatorView.pagesCount
}
