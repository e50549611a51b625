/*
 * Declares two ways to build color managers. One takes a Field, whose palette defaults to
 * PaletteUtil.getPalette(field), evaluated on each call that omits it. The other takes explicit
 * colors and a palette.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.palette.getPalette

/**
 * Factory interface for creating color managers.
 */
interface ColorManagerFactory {
    /**
     * Creates a [ColorManager] to manage the color palettes for a field.
     *
     * @param context The context.
     * @param field The field whose palette is being loaded.
     * @return The ColorManager.
     */
    fun createColorManager(
        context: Context,
        field: Field,
        palette: TDPalette = field.getPalette(),
    ): ColorManager

    /**
     * Every color argument is optional and nullable, but the palette has no default and must
     * always be supplied.
     */
    fun createColorManager(
        context: Context,
        fieldColor: Int? = null,
        fieldTextColor: Int? = null,
        layoutBackgroundColor: Int? = null,
        layoutBorderColor: Int? = null,
        palette: TDPalette
    ): ColorManager
}
