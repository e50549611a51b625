/*
 * Describes a form field's remove button. It combines the button title, the container's current
 * text and the container's title, all read from the container on each access.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel

class RemoveButtonAccessibilityDelegate
    (
    removeButton: FormTextLabel,
    private val formTextFieldContainer: FormTextFieldContainer,
    private val removeButtonTitle: String,
    field: Field
) : FieldAccessibilityDelegate<FormTextLabel>(removeButton, field) {

    override val localizedDescription: String?
        get() = localized("Value %s", formTextFieldContainer.text)

    override val localizedRoleName: String?
        get() = localized("button")

    override val titlePrefix: String?
        get() = removeButtonTitle

    override val titleSuffix: String?
        get() = formTextFieldContainer.title

    override val localizedRoleActionDescription: String?
        get() = localized("Double tap to activate")
}
