/*
 * Makes a form cell with a check read as a checkbox, with the suffix taken from the check view's
 * selected state, for example "checkbox, selected". The class stays open so the multiple-choice
 * cell can extend it.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.gardafen.members.sdk.views.FormCellWithCheck

internal open class FormCellWithCheckAccessibilityDelegate(
    view: FormCellWithCheck,
    label: TextView,
    private val checkButton: View
) : FormCellBaseAccessibilityDelegate<FormCellWithCheck>(view, label) {
    override val clazz = CheckBox::class

    override fun getTitleSuffix() =
        "checkbox, " + if (checkButton.isSelected) "selected" else "not selected"
}
