/*
 * Gives the spoken text for a text view inside a message detail cell, worded by the parent cell's
 * collapsed flag. The base delegate gets a check that is true only while the parent is expanded.
 * Each method falls back to the base delegate's text when its own text is empty or blank.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.widget.TextView

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView

class MessageTextContentAccessibilityDelegate(accessibleView: TextView,
                                              private val parentCellView: MessageDetailGenericCellView) :
    TDTextAccessibilityDelegate(accessibleView, { !parentCellView.collapsed }) {

    override fun getTitlePrefix(): String? {
            val view = this.accessibleView
            // A prefix comes only from an expanded parent; a collapsed one leaves it null.
            val prefix = if (!this.parentCellView.collapsed) {

                // The name label speaks its content description, and other views speak their text.
                if (view.id == R.id.common_row_name_label)
                    view.contentDescription?.toString()
                else view.text?.toString()
            } else null

            // An empty prefix falls back to the base prefix, and a blank final result becomes
            // null.
            return (prefix.takeIf { !it.isNullOrEmpty() } ?: super.getTitlePrefix()).takeUnless { it.isNullOrBlank() }
        }

    override fun getLocalizedActionDescription(): String? {
            val view = this.accessibleView
            // Hints: collapsed gives expand; expanded gives details and collapse for the name
            // label, activate for "collapsible_link", and next and collapse otherwise. A blank
            // result falls back to the base description.
            return (if (parentCellView.collapsed) localized("Double tap to expand.")
            else {
                if (view.id == R.id.common_row_name_label)
                    localized("Swipe right for details.") + " " + localized("Double tap to collapse.")
                else if (view.tag == "collapsible_link") localized("Double tap to activate.")
                else localized("Swipe right for next.") + " " + localized("Double tap to collapse.")
            })
                .takeIf { !it.isNullOrBlank() } ?: super.getLocalizedActionDescription()?.takeIf { !it.isNullOrBlank()
            }
        }
}
