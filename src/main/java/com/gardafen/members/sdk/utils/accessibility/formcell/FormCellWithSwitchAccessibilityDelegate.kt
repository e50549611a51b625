/*
 * Reports a switch form cell as a Switch and builds its title suffix from the switch's checked
 * state: "switch, selected" when checked and "switch, not selected" otherwise.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.widget.Switch
import android.widget.TextView
import com.gardafen.members.sdk.views.FormCellWithSwitch

internal class FormCellWithSwitchAccessibilityDelegate(
    view: FormCellWithSwitch,
    label: TextView,
    private val switch: Switch
) : FormCellBaseAccessibilityDelegate<FormCellWithSwitch>(view, label) {
    override val clazz = Switch::class

    override fun getTitleSuffix() =
        "switch, " + if (switch.isChecked) "selected" else "not selected"
}
