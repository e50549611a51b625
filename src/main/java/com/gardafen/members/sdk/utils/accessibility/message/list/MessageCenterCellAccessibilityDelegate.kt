/*
 * Composes TalkBack text for a message-center inbox row from its TableRowData. The title announces
 * unread state, sender and time, the description reads a possibly shortened body plus a thread
 * count, and the action hint invites a double tap. All text is rebuilt on every call from the row
 * data held since construction.
 */
package com.gardafen.members.sdk.utils.accessibility.message.list

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.message.TDMessage
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView

class MessageCenterCellAccessibilityDelegate(
    view: MessageCenterInboxCellView,
    private val rowData: TableRowData,
) : BaseAccessibilityDelegate<MessageCenterInboxCellView>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {
    override fun getLocalizedTitle(): String {
        var str = StringBuilder()
        if (!this@MessageCenterCellAccessibilityDelegate.rowData.viewed) {
            str.append(localized("Unread message")).append(". ")
        }
        // A subLabel shorter than 9 characters is read with "at" and a longer one with "on", so an
        // 8-character label gives "Message from X at …" while a 9-character one gives "on".
        if (this@MessageCenterCellAccessibilityDelegate.rowData.subLabel.length < 9) {
            str.append(
                localized(
                    "Message from %s at %s.",
                    this@MessageCenterCellAccessibilityDelegate.rowData.messageSenderLabel,
                    this@MessageCenterCellAccessibilityDelegate.rowData.subLabel
                )
            )
        } else {
            str.append(
                localized(
                    "Message from %s on %s.",
                    this@MessageCenterCellAccessibilityDelegate.rowData.messageSenderLabel,
                    this@MessageCenterCellAccessibilityDelegate.rowData.subLabel
                )
            )
        }

        var nameLabel: String? = rowData.nameLabel

        if (nameLabel != null) {
            str.append(" ").append(nameLabel)
        }

        return str.toString()
    }

    override fun getLocalizedDescription() = StringBuilder().apply {
        //append text on body label (row data subLabelLower)
        var subLabelLower = this@MessageCenterCellAccessibilityDelegate.rowData.subLabelLower
        if (subLabelLower != null) {
            var lastIndex = subLabelLower.length-1
            // A body whose last index exceeds 150 is cut at the first space at or after index 150,
            // so a 300-character body with a space at index 160 keeps its first 160 characters.
            // With no such space, or for a shorter body, the cut point is the full length.
            if (lastIndex > 150) {
                lastIndex = subLabelLower.toString().indexOf(' ', 150)
                if (lastIndex == -1) {
                    lastIndex = subLabelLower.length
                }
            } else {
                lastIndex = subLabelLower.length
            }
            append(subLabelLower.subSequence(0, lastIndex))
            // The localized truncation notice is appended only when the cut point moved; otherwise
            // the body ends with a period.
            if (lastIndex != subLabelLower.length) {
                append(". ").append(localized("Content truncated."))
            } else {
                append(".")
            }
        }

        //append threadcount tdMessage.numThreads
        var thread: TDMessage? = this@MessageCenterCellAccessibilityDelegate.rowData.tdMessage
        if (thread != null) {
            // Counts above one are spoken with the number, and any other count uses the fixed
            // singular phrase.
            if (thread.numThreads > 1) {
                append(" ").append(localized("%s threads.", thread.numThreads))
            } else {
                append(" ").append(localized("1 thread."))
            }
        }
    }.toString()

    override fun getLocalizedRoleActionDescription(): String = localized("Double tap to open message")
}
