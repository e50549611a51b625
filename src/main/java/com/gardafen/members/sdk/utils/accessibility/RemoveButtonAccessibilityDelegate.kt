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

    override fun getLocalizedDescription(): String? =
        localized("Value %s", formTextFieldContainer.text)

    override fun getLocalizedRoleName(): String? =
        localized("button")

    override fun getTitlePrefix(): String? =
        removeButtonTitle

    override fun getTitleSuffix(): String? =
        formTextFieldContainer.titleView?.text?.toString()

    override fun getLocalizedActionDescription(): String? =
        localized("Double tap to activate")
}
