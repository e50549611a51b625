/*
 * Builds ColorManager instances for fields and screens. The Field overload resolves the field's
 * color, its text color and its layout's background color against the context with colorOrNull,
 * then delegates to the primary overload. That overload packs the four nullable colors and the
 * palette into a ColorSet wrapped by DefaultColorManager. createScreenColorManager takes the same
 * path with all four colors null.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.extensions.colorOrNull

object DefaultColorManagerFactory : ColorManagerFactory {
    override fun createColorManager(
        context: Context,
        fieldColor: Int?,
        fieldTextColor: Int?,
        layoutBackgroundColor: Int?,
        layoutBorderColor: Int?,
        palette: TDPalette
    ): ColorManager {
        val colorSet = ColorSet(
            fieldColor,
            fieldTextColor,
            layoutBackgroundColor,
            layoutBorderColor,
            palette
        )

        return DefaultColorManager(colorSet, context)
    }

    override fun createColorManager(
        context: Context,
        field: Field,
        palette: TDPalette
    ): ColorManager {
        // A null layout makes both layout colors null.
        val layout = field.layout

        // borderColor is passed through as stored, while the other three colors are resolved with
        // colorOrNull.
        return createColorManager(
            context = context,
            fieldColor = field.color.colorOrNull(context),
            fieldTextColor = field.textColor.colorOrNull(context),
            layoutBackgroundColor = layout?.backgroundColor?.colorOrNull(context),
            layoutBorderColor = layout?.borderColor,
            palette = palette
        )
    }

    /**
     * createScreenColorManager
     *
     * Creates the default screen ColorManager, with no field or layout colors set.
     *
     * @param context a Context object used to obtain resources
     * @param palette the TDPalette being used
     * @return a ColorManager object with the correct colors
     */
    @JvmStatic
    fun createScreenColorManager(context: Context, palette: TDPalette): ColorManager {
        return createColorManager(context, null, null, null, null, palette)
    }
}
