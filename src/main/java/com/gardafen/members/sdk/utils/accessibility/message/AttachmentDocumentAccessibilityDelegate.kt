/*
 * Changes only the single-attachment wording, adding this delegate's own description and the
 * item's extension. Multiple attachments still use the base numbering.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import com.gardafen.members.sdk.data.message.AttachmentData

class AttachmentDocumentAccessibilityDelegate(
    view: View,
    userName: String?,
    private val description: String?,
    attachmentList: Array<AttachmentData>,
    timestamp: String?
) : AttachmentAccessibilityDelegate(view, userName, attachmentList, timestamp) {

    override fun getSingleItemDescription(item: AttachmentData): String {
        return item.displayName + ", " + description + ", " + item.attachmentExtension
    }
}
