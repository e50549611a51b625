/*
 * Describes one photo upload chip. Its title depends on the chip's slot position relative to the
 * required minimum, and its action hint depends on whether a preview image is already set.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.PhotoPickerChip

class PhotoPickerAccessibilityDelegate(
    view: PhotoPickerChip,
    private val position: Int,
    private val minLimit: Int
) : BaseAccessibilityDelegate<PhotoPickerChip>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getTitlePrefix(): String? {
            // The test is strictly greater, so a slot equal to the minimum is still required: with
            // minLimit 2, position 2 reads "Upload image 2 of 2." and position 3 reads as
            // optional.
            return if (position > minLimit) localized("Upload image %s. Optional.", position)
            else localized("Upload image %s of %s.", position, minLimit)
    }

    override fun getLocalizedRoleActionDescription(): String? =
        if (accessibleView.isPreviewImageSet)
            "${localized("button, populated.")} \n ${localized("Double tap to edit.")}"
        else "${localized("button")} \n ${localized("Double tap to activate.")}"
}
