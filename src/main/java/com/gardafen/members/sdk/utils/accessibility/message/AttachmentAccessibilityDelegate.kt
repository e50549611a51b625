/*
 * Describes a message bubble that holds attachments. The title names the sender, and the
 * description lists the attachments, followed by the send time when one is given. Both branch on
 * attachment count. One item goes through getSingleItemDescription, and several go through
 * getMultiItemDescription, one call per item. Subclasses override these two hooks to change the
 * per-item wording.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.utils.defaultStringResource

/**
 * Delegate for message attachment views.
 */
open class AttachmentAccessibilityDelegate(
    view: View,
    private val userName: String?,
    private val attachmentList: Array<AttachmentData>,
    private val timestamp: String?
) : BaseAccessibilityDelegate<View>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedTitle(): String? =
        userName?.let { formatAttachmentTitle(it) }

    override fun getLocalizedDescription(): String? =
        buildString {
            append(formatAttachmentDescription())
            // A null timestamp adds neither the separator nor the time, leaving only the
            // attachment text.
            timestamp?.let {
                append(". ")
                append(localized("sent at %s", it))
            }
        }

    override fun getLocalizedRoleName(): String? =
        localized("button")

    override fun getLocalizedRoleActionDescription(): String? =
        localized("Double tap to open attachment")

    private fun formatAttachmentTitle(userName: String): String {
        return when {
            attachmentList.size == 1 -> localized("Open attachment from %s", userName)
            attachmentList.size > 1 -> localized("Open attachments from %s", userName)
            else -> ""
        }
    }

    private fun formatAttachmentDescription(): String {
        return when {
            attachmentList.size == 1 -> getSingleItemDescription(
                attachmentList.first()
            )

            // Items are numbered from 1 and joined with ". ". For example, two files give
            // "Attachment 1 a.pdf. Attachment 2 b.jpg" in the default wording.
            attachmentList.size > 1 -> attachmentList.mapIndexed { i, item ->
                getMultiItemDescription(
                    i,
                    item
                )
            }.joinToString(". ")

            else -> ""
        }
    }

    protected open fun getSingleItemDescription(item: AttachmentData): String {
        return item.displayName + ", " + item.description
    }

    protected open fun getMultiItemDescription(index: Int, item: AttachmentData): String {
        return localized("Attachment %s", index + 1) + " " + item.displayName
    }
}
