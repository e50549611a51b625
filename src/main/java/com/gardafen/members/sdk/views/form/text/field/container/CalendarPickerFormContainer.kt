/*
 * Container contract for a text field that also holds a selected date.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import java.util.Date

interface CalendarPickerFormContainer : FormContainer, EditableTextFormContainer {
   var selectedDate: Date?
}
