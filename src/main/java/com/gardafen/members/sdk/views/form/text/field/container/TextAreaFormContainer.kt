/*
 * Adds optional minimum and maximum text lengths to an editable-text form container.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface TextAreaFormContainer : EditableTextFormContainer, FormContainer {
    val minLen: Int?
    val maxLen: Int?
}
