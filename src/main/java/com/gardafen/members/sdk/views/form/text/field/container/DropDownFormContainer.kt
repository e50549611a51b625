/*
 * A contract for a form container that holds a drop-down with a selectable arrow and a progress
 * state. Callers can set the selection, close the drop-down, replace its options and register
 * listeners for spinner events, selection and item changes.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.PulseFullWidthSpinner

/**
 * This interface represents the generic view that holds a drop down view.
 */
interface DropDownFormContainer: FormContainer,
                                 ProgressFormContainer{

    /**
     * The drop down view
     */
    val dropDown: View

    /**
     * The downward arrow that indicates when the dropdown field is selectable
     */
    val downArrow: View

    /**
     * Receives spinner events from the drop-down; null means no one is listening.
     */
    var spinnerEventListener: PulseFullWidthSpinner.OnSpinnerEventsListener?

    /**
     * Programatically sets the dropdown selection
     * @param selection - The selection index
     */
    fun setDropdownSelection(selection: Int)

    /**
     * Closes the opened dropdown
     */
    fun closeDropDown()

    /**
     * Updates the dropdown with a new set of options
     * @param property - The new list of options
     */
    fun updateDropDown(property: FieldProperty)

    /**
     * Notified when a drop-down option is selected; null disables the callback.
     */
    var dropDownSelectedListener: DropDownSelectedListener?

    interface ItemChangedListener {
        /**
         * Triggered when the drop down item has been changed
         */
        fun onItemChanged()
    }
}
