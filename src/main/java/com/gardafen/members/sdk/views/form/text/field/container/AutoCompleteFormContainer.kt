/*
 * Container contract for a text field that completes its input from a list of items.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface AutoCompleteFormContainer : EditableTextFormContainer
