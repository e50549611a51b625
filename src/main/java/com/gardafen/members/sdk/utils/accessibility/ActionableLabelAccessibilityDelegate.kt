/*
 * Builds TalkBack announcement parts for a form label view. Its init makes the outer view the
 * accessible node and hides the nested label, so the label's text is spoken only through this
 * delegate. The title prefix, the "button" or "heading" suffix and the action hint are each
 * derived from the Field, and all three are null when no field is given.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.containsLinkInTitle
import com.gardafen.members.sdk.views.FormTextLabelTextView

internal open class ActionableLabelAccessibilityDelegate(
    view: View,
    field: Field?,
    private val nestedLabel: TextView?
) : FieldAccessibilityDelegate<View>(view, field) {

    init {
        accessibleView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        nestedLabel?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * True when the label has exactly one link and that link's string matches the whole label
     * text, ignoring case; for example, label "Terms" with link string "terms" gives true.
     */
    private fun isFullyLinked(field: Field) = with(field) {
        title != null && links != null && links.isNotEmpty() && nestedLabel != null && links.size == 1 &&
        links[0].string.equals(nestedLabel.text.toString(), ignoreCase = true)
    }

    /**
     * The elvis chain stops at the first non-null value, and only that value is checked for
     * blankness. So a blank accessibilityLabel falls through to the FormTextLabelTextView text,
     * and title and name are not tried.
     */
    override fun getTitlePrefix(): String? = field?.let { f ->
        ( f.accessibilityLabel ?: f.title ?: nestedLabel?.text?.toString() ?: f.name )
            .takeUnless { it.isNullOrBlank() }
            ?: (f.view as? FormTextLabelTextView)?.text?.toString()?.takeUnless { it.isBlank() }
    }

    /**
     * An action or click listener gives "button", which takes precedence over the heading option.
     */
    override fun getTitleSuffix(): String? = field?.let {
        when {
            // Buttons get "button"
            it.action != null || it.clickActionListener != null -> "button"
            else -> {
                // If heading exists, return heading
                if (it.params?.contains("TDFieldOptionHeading") == true) {
                    "heading"
                }
                else {
                    null
                }
            }
        }
    }

    /**
     * A fully linked label is treated like a button. Otherwise a hold hint is given only if at
     * least one link whose url passes the check is found in the title by containsLinkInTitle.
     */
    override fun getLocalizedActionDescription(): String? = field?.let {
        when {
            // Buttons
            it.action != null || it.clickActionListener != null || isFullyLinked(it) -> localized("Double tap to activate")
            // links
            it.title != null && it.links != null && it.links.isNotEmpty()
                && it.links.any { link -> link.url != "http://bold" && it.containsLinkInTitle(link) } ->
                localized("Double tap and hold for links menu")
            else -> null
        }
    }
}
