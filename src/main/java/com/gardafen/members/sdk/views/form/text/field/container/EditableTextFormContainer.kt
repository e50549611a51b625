/*
 * Extends FormContainer for fields built on an EditText and a close button, with single-method
 * listeners for when editing is activated and when the field deactivates.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.widget.EditText

interface EditableTextFormContainer : FormContainer {
    val textInputView: EditText
    
    val closeButton: View?
    
    fun interface EditTextActionListener {
        fun onEditTextActivated()
    }

    var editTextActionListener: EditTextActionListener?
    
    fun interface DeactivationListener {
        fun onDeactivate()
    }

    var onDeactivatedListener: DeactivationListener?
}
