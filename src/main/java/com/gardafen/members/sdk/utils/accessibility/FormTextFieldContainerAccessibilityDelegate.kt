/*
 * Builds the spoken title, description and action hint for a form text field container from its
 * Field and from the container's current text, helper text and error view. A field counts as a
 * dropdown when it has options or its params include the date picker option, and that state
 * switches the suffix, the description and the action hint. The additionalDescription value is put
 * in front of every description.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.normalizeDateFormat
import com.gardafen.members.sdk.views.FormTextFieldContainer

class FormTextFieldContainerAccessibilityDelegate(
    view: FormTextFieldContainer,
    field: Field?
) : FieldAccessibilityDelegate<FormTextFieldContainer>(view, field) {

    private val text: String
        get() = accessibleView.text

    private val isDropdown: Boolean
        get() = doesFieldHaveOptions || this.field?.params?.contains("TDFieldOptionDatePicker") == true

    private val isInErrorState: Boolean
        get() = accessibleView.errorView.visibility == View.VISIBLE

    private val doesFieldHaveOptions: Boolean
        get() = !this.field?.options.isNullOrEmpty()

    var additionalDescription: String = ""
        set(value) {
            // Trims the value and turns a blank one into an empty string; otherwise ends it with
            // one sentence break, so "Required" and "Required." both become "Required. ".
            field = value.trim().takeIf { it.isNotBlank() }?.let {
                "$it${if (it.endsWith(".")) " " else ". "}"
            } ?: ""
        }

    /**
     * Uses the first non-blank of title, text and name, and yields null when the field is null or
     * all three are blank.
     */
    override fun getTitlePrefix() = (takeIf { it.field?.title?.isNotBlank() ?: false }?.field?.title
        ?: takeIf { it.field?.text?.isNotBlank() ?: false }?.field?.text
        ?: takeIf { it.field?.name?.isNotBlank() ?: false }?.field?.name)

    override fun getTitleSuffix(): String? {
        return when {
            isDropdown -> null
            else -> "field"
        }
    }

    override fun getLocalizedDescription(): String? {
        var text = (getLocalizedHint() ?: "")
        // The error check is tested first, so an invalid dropdown reads the hint plus "Invalid
        // entry." instead of the dropdown wording; the dropdown branch replaces the hint instead
        // of appending to it.
        when {
            accessibleView.errorView.visibility == View.VISIBLE -> text = "$text. ${localized("Invalid entry.")}"
            isDropdown -> {
                text = when (this.text.isNotBlank()) {
                    true -> localized("Dropdown.") + " " + localized("%s selected.", accessibleView.text)
                    else -> localized("Dropdown.") ?: ""
                }
            }
        }
        return additionalDescription + text
    }

    override fun getLocalizedActionDescription(): String? = when {
        // A field with options that is in error gets the activate prompt whatever its text; a date
        // picker field without options falls through to the dropdown branch.
        field?.options?.isNotEmpty() == true && accessibleView.errorView.visibility == View.VISIBLE -> localized("Double tap to activate.")
        isDropdown -> when {
            accessibleView.text.isBlank() -> localized("Double tap to activate.")
            else -> localized("Double tap to change selection.")
        }
        else -> localized("Swipe right for input.")
    }

    /**
     * Trimmed helper text, date-normalized and wrapped in the expected-format phrase; blank or
     * missing helper text gives null.
     */
    private fun getLocalizedHint(): String? = accessibleView.labelView?.helperText
        ?.toString()
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.normalizeDateFormat()
        ?.let { localized("Expected format %s.", it) }
}
