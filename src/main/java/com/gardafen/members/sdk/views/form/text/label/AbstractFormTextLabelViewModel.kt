/*
 * Holds the label display values shared by both label view models, all read once at construction
 * from the optional Field. Layout, padding, corner radius and the single-line, same-line and
 * right-align flags come straight from the field. Text and background color strings are converted
 * through ColorUtils, and a missing field gives null or false values.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.views.Padding

abstract class AbstractFormTextLabelViewModel(context: Context, tdField: Field?) {
    val layout: Layout? = tdField?.layout
    val labelInnerPadding: Padding? = tdField?.layout?.innerPadding
    val isSingleLine: Boolean = tdField?.params?.contains("TDFieldOptionSingleLine") ?: false
    val isTheSameLine: Boolean = tdField?.params?.contains("TDFieldOptionSameLine") ?: false
    val hasOptionRight: Boolean = tdField?.params?.contains("TDFieldOptionRight") ?: false

    /**
     * A null or blank textColor falls back to the fixed integer default, so this color is never
     * null, unlike the background color.
     */
    var labelTextColor = tdField?.textColor?.takeIf {
        it.isNotBlank()
    }?.let {
        ColorUtils.colorForColorString(context, it)
    } ?: -15197927

    val labelBackgroundColor = tdField?.layout?.backgroundColor?.takeIf {
        it.isNotBlank()
    }?.let {
        ColorUtils.colorForColorString(context, it)
    }

    val labelCornerRadius = tdField?.layout?.cornerRadius
}
