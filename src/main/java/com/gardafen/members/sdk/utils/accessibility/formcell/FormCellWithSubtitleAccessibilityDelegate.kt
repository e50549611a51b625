/*
 * Presents a subtitle form cell as a button whose title places currentOption on a new line under
 * the label text. Callers can drop the tap hint by setting shouldAnnounceActionDescription to
 * false.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.views.FormCellWithSubtitle

internal class FormCellWithSubtitleAccessibilityDelegate(
    view: FormCellWithSubtitle,
    label: TextView,
    var shouldAnnounceActionDescription: Boolean = true
) : FormCellBaseAccessibilityDelegate<FormCellWithSubtitle>(view, label) {
    var currentOption: String? = null

    override val clazz = Button::class

    override fun getLocalizedActionDescription(): String? {
        return if (shouldAnnounceActionDescription) super.getLocalizedActionDescription() else null
    }

    override fun getTitlePrefix(): String? {
        // Label "Plan" with option "Gold" gives "Plan", a line break, then "Gold". A null option
        // leaves the label followed by a trailing line break.
        return super.getTitlePrefix() + '\n' + (currentOption ?: "")
    }
}
