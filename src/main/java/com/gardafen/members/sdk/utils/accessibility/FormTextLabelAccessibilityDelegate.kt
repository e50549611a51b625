/*
 * Produces the accessibility text for a form label TextView from its Field. It supplies three
 * parts: a spoken title prefix, a role suffix of "button" or "heading", and a localized hint about
 * how to interact. Each part is read from the field's label, params, links and actions when
 * requested. The isActionable callback lets the caller mark the label as a button even when the
 * field has no action or click listener. The init block makes the view always important for
 * accessibility.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.containsLinkInTitle
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabelTextView
import com.gardafen.members.sdk.utils.extensions.localized

class FormTextLabelAccessibilityDelegate @JvmOverloads constructor(
    view: TextView,
    field: Field?,
    isActionable: () -> Boolean = { false }
) :
    FieldAccessibilityDelegate<TextView>(view, field, isActionable) {
    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    // True only when the field has exactly one link whose string matches the entire visible text,
    // ignoring case. For example, text "Terms" with a single link "terms" qualifies, so the whole
    // label counts as clickable.
    private val Field.isFullyLinked: Boolean
        get() = title != null && !links.isNullOrEmpty() && links.size == 1 && links[0]
            .string
            .equals(accessibleView.text.toString(), ignoreCase = true)

    override fun getTitlePrefix(): String? {
        // The title is skipped when params mark it as HTML or Markdown, so raw markup is not read
        // aloud. The view text and then the field name are tried next.
        var label = field?.accessibilityLabel
            ?: field?.takeIf { it.title != null && it.params?.contains("TDFieldOptionHTML") != true && it.params?.contains("TDFieldOptionMarkdown") != true }?.title
            ?: accessibleView.text?.toString()
            ?: field?.name

        // Fall back to the text of the field's own label view when nothing usable was found
        if (label.isNullOrBlank()) {
            val fieldView = field?.view
            if (fieldView is FormTextLabelTextView) {
                label = fieldView.text.toString()
            }
        }

        // A blank result becomes null, so no empty prefix is spoken.
        return label?.takeIf { it.isNotBlank() }
    }

    override fun getTitleSuffix() = field?.let {

        // An action, a click listener or the isActionable callback makes the label a button.
        // "heading" is used only when none of these holds.
        if (it.action != null || it.clickActionListener != null || isActionable()) {
            "button"
        } else if (it.params?.contains("TDFieldOptionHeading") == true) {
            "heading"
        } else null
    }

    override fun getLocalizedActionDescription(): String? {
        val isClickable = field?.let {
            it.action != null || it.clickActionListener != null || it.isFullyLinked
        } ?: false

        val containsLinks = field?.let {
            it.title != null &&
                    !it.links.isNullOrEmpty() &&
                    it.links.any { link -> link.url != "http://bold" && it.containsLinkInTitle(link) }
        } ?: false

        // A date picker is detected through the grandparent view: it must be a
        // FormTextFieldContainer whose field carries the date picker option.
        val isDatePicker = (accessibleView.parent?.parent as? FormTextFieldContainer)
            ?.field
            ?.params
            ?.contains("TDFieldOptionDatePicker") ?: false

        // The order sets precedence: clickable beats links, and links beat the date picker hint.
        return when {
            isClickable -> "Double tap to activate".localized()
            containsLinks -> "Double tap and hold for links menu".localized()
            isDatePicker -> "Double tap to change %s dropdown selection".localized(
                getLocalizedTitle() ?: ""
            )
            else -> null
        }
    }
}
