/*
 * Finds the options of a field whose value equals the value already in its text field view, and
 * passes each one's value and index to the caller's select callback.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.views.FormTextFieldContainer

fun handlePreSelectedOption(
    field: Field,
    view: FormTextFieldContainer,
    select: (value: String, index: Int) -> Unit,
) {

    // Nothing happens when the view has no value; duplicate matching options each trigger select.
    view.fieldValue?.let {
        field.options.forEachIndexed { index, option: FieldOption ->
            if (option.value == it) {
                select(it, index)
            }
        }
    }

}
