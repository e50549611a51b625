/*
 * Container contract for a day-and-time picker: the delay from now that limits the earliest
 * choice, setting the first value from it, and refreshing the fonts after a configuration change.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface DatePickerFormContainer : FormContainer {
    fun setTimeInterval(interval: Float)

    fun setInitialValue()

    fun setTextSize()
}
