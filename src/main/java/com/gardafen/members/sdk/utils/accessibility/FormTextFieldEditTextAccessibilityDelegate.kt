/*
 * Voices the edit text inside a form container: the title comes from the field, the suffix is
 * always "Input box", and the description combines the container's helper text and error view with
 * the entered text. The action hint depends on whether the activity reports the keyboard open
 * while this view has focus.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.normalizeDateFormat
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText

class FormTextFieldEditTextAccessibilityDelegate(
    private val activity: ActivityBase, private val containerView: FormTextFieldContainer, view: FormTextFieldEditText, field: Field?
) : FieldAccessibilityDelegate<FormTextFieldEditText>(view, field)  {

    private val isInErrorState: Boolean
        get() = containerView.errorView.visibility == View.VISIBLE

    /**
     * First non-blank of title, text and name, or null when none qualifies.
     */
    override fun getTitlePrefix(): String? = field?.title?.takeIf { it.isNotBlank() }
        ?: field?.text?.takeIf { it.isNotBlank() }
        ?: field?.name?.takeIf { it.isNotBlank() }

    override fun getTitleSuffix(): String? = "Input box"

    override fun getLocalizedDescription(): String? {
        // A non-empty hint gets ". " appended and becomes the prefix for the branches below;
        // otherwise the prefix is empty.
        return (getLocalizedHint().takeIf { !it.isNullOrEmpty() }?.let { "$it. " } ?: "")
            .let {
                // Checked in order: error, empty text, password, plain value. The password branch
                // drops the hint prefix and speaks only the length, so "abc" reads as 3
                // characters.
                when {
                    containerView.errorView.visibility == View.VISIBLE -> "$it${localized("Invalid entry.")}"
                    accessibleView.text.isNullOrEmpty() -> "$it${localized("Blank")}"
                    field?.params
                        ?.contains("TDFieldOptionPassword") == true ->
                        "${localized("Text masked")}. ${
                            localized(
                                "Value: %s characters",
                                accessibleView.text.length
                            )
                        }"
                    else -> "$it${localized("Value: %s", accessibleView.text)}"
                }
            }
    }
    override fun getLocalizedActionDescription(): String? = when {
        // "Editing" is spoken only while the keyboard is open and this view holds focus; otherwise
        // the user is prompted to edit.
        activity.keyboardOpen && accessibleView.isFocused -> localized("Editing")
        else -> localized("Double tap to edit")
    }

    private fun getLocalizedHint(): String? = containerView.labelView?.helperText?.toString()?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.normalizeDateFormat()
        ?.let { localized("Expected format %s.", it) }
}
