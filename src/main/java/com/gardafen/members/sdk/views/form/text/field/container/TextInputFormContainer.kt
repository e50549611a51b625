/*
 * Container contract for a plain text input: an editable text with a progress spinner.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface TextInputFormContainer : EditableTextFormContainer, ProgressFormContainer
