/*
 * Gathers a field's own colors, parsed to ints, together with the palette they back up, so a color
 * manager can fall back to them when the palette lacks a value. create reads the field's color,
 * its text color and its layout background and border colors. When no field is given, it returns a
 * set with all four colors null but the palette still filled.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.palette.paletteId
import com.gardafen.members.sdk.utils.extensions.colorOrNull
import com.gardafen.members.sdk.utils.palette.PaletteManager

/**
 * Data class that holds the initial values from the field that will be used to fill the palette
 *
 * Is the object used inside the DefaultColorManager class to provide a subset color when the color of a desired
 * palette color is not found
 *
 * The ColorSet is created with the following criteria :
 * - fieldColor is filled with the field color
 * - fieldTextColor is filled with the field text color
 * - layoutBackgroundColor and layoutBorderColor are filled with the field layout colors
 * - palette is filled with the palette matching the field's palette id
 *
 */
data class ColorSet(
    val fieldColor: Int? = null,
    val fieldTextColor: Int? = null,
    val layoutBackgroundColor: Int? = null,
    val layoutBorderColor: Int? = null,
    val palette: TDPalette
) {
    /**
     * A caller-supplied palette skips the PaletteManager lookup entirely, because a default
     * argument is evaluated only when it is omitted.
     */
    companion object {
        /**
         * Generates Java overloads taking the context only, the context and field, or all three,
         * since Java callers cannot use Kotlin default arguments.
         */
        @JvmOverloads
        fun create(
            context: Context,
            field: Field? = null,
            palette: TDPalette = PaletteManager.getPalette(
                field?.let {
                    // The default palette is looked up by the field's palette id; without a field,
                    // the empty string is passed as the id.
                    it.paletteId
                } ?: ""
            ),
        ): ColorSet = field?.let { field ->
            ColorSet(
                fieldColor = field.color.colorOrNull(context),
                fieldTextColor = field.textColor.colorOrNull(context),
                layoutBackgroundColor = field.layout?.backgroundColor?.let { background ->
                    background.colorOrNull(context)
                },
                layoutBorderColor = field.layout?.borderColor?.colorOrNull(),
                palette = palette
            )
        } ?: ColorSet(
            fieldColor = null,
            fieldTextColor = null,
            layoutBackgroundColor = null,
            layoutBorderColor = null,
            palette = palette
        )
    }
}
