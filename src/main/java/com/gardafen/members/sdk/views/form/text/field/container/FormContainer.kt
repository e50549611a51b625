/*
 * Contract shared by form field rows: text and field value access, a Status such as ERROR or
 * FOCUSED, focus and enable toggles, status and left-icon views, and listeners for async
 * validation and item changes.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.utils.AsyncValidationListener

interface FormContainer {
    var text: String
    
    var fieldValue: String?
    
    var status: Status
    
    fun setContainerFocusableInTouchMode(focusable: Boolean)
    
    fun setContainerFocusable(focusable: Boolean)
    
    fun setContainerEnabled(enabled: Boolean)
    
    var bypassIsValid: Boolean

    enum class Status {
        DEFAULT, WARNING, ERROR, FOCUSED, VIEW_ONLY, DISABLED;
    }

    val statusContainer: ViewGroup?
    val leftIcon: View?

    var asyncValidationListener: AsyncValidationListener?

    var itemChangedListener: DropDownFormContainer.ItemChangedListener?
}
